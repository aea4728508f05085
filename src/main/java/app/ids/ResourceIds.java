/*
 * Groups three public integer constants, named for the cloud settings, save and status layouts.
 */
package app.ids;

public abstract class ResourceIds {
    public static final int cloudSettingsLayoutId = 2130968620;
    public static final int cloudSaveLayoutId = 2130968741;
    public static final int cloudStatusLayoutId = 2130968770;
}
