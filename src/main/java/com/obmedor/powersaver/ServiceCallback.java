/*
 * Implements the PSIServiceStub calls for the service's binder. start updates the power mode on
 * the static PowerSaverService.instance rather than the service field, then refreshes settings.
 * stop and refresh only refresh settings. start and stop swallow exceptions; refresh does not.
 */
package com.obmedor.powersaver;

final class ServiceCallback extends PSIServiceStub
{
    final PowerSaverService service;

    ServiceCallback(final PowerSaverService service)
    {
        this.service = service;
    }

    @Override
    public final void start()
    {
        try
        {
            PowerSaverService.instance.updatePowerMode();
            PowerSaverService.refreshSettings();
        }
        catch (Exception e) {}
    }

    @Override
    public final void stop()
    {
        try
        {
            PowerSaverService.refreshSettings();
        }
        catch (Exception e) {}
    }

    @Override
    public final void refresh()
    {
        PowerSaverService.refreshSettings();
    }
}
