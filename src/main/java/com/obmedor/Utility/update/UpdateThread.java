/*
 * Worker that fetches the update XML, posts message 0 or 1 to UpdateChecker.updateHandler, then
 * clears UpdateChecker.updateThread so a new check may start.
 */
package com.obmedor.Utility.update;

final class UpdateThread extends Thread {
	@Override
	public final void run() {
		try {
			String url = System.getProperty("update.url", "https://update.example/newversion/update_");
			String appName = "";
			
			if (UpdateChecker.appContext != null) {
				appName = UpdateChecker.appContext.getPackageName();
				// Keeps only the last package segment: a.b.batterysaverpro gives batterysaverpro,
				// so with the default base the URL ends in update_batterysaverpro.xml.
				int index = appName.lastIndexOf(".");
				
				if (index > 0) {
					appName = appName.substring(index + 1);
				}
			}
			
			url += appName;
			url += ".xml";
			UpdateXmlFetcher fetcher = new UpdateXmlFetcher(url);
			
			UpdateChecker.updateInfo = fetcher.fetchUpdateInfo();
			
			if (UpdateChecker.updateInfo != null) {
				if (UpdateChecker.updateInfo.isNewerThan(UpdateChecker.currentVersion)) {
					UpdateChecker.updateHandler.sendEmptyMessage(0);
					
				} else {
					UpdateChecker.updateHandler.sendEmptyMessage(1);
					
				}
			} else {
				UpdateChecker.updateHandler.sendEmptyMessage(1);
				
			}	
		} catch (Exception e) {
		}
		
		// Reached even after an exception, in which case no message was sent.
		UpdateChecker.updateThread = null;
	}
}
