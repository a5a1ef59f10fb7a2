/*
 * Stand-in, written from this project's calls, for the HR base platform's class of this name.
 */
package kd.hr.hbp.business.service.diff;

import kd.bos.extplugin.PluginFilter;

public class HRPlugInProxyFactory {

    public static <T> HRPluginProxy<T> create(T defaultImpl, Class<T> type, String extPointName, PluginFilter filter) {
        return new HRPluginProxy<>(defaultImpl, type, extPointName, filter);
    }
}
