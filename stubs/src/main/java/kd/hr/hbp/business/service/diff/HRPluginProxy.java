/*
 * Stand-in, written from this project's calls, for the HR base platform's class of this name:
 * the proxy of an extension point. No extension is registered in this project, so each call runs
 * the default implementation the code hands it and gives back its result as a one-element list.
 */
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.bos.extplugin.PluginFilter;

public class HRPluginProxy<T> {

    private final T defaultImpl;

    private final Class<T> type;

    private final String extPointName;

    public HRPluginProxy(T defaultImpl, Class<T> type, String extPointName, PluginFilter filter) {
        this.defaultImpl = defaultImpl;
        this.type = type;
        this.extPointName = extPointName;
    }

    /** Runs the registered extensions instead of the default when there are any. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        return call(call);
    }

    /** Runs the default, then the registered extensions. */
    public <R> List<R> callAfter(Function<T, R> call) {
        return call(call);
    }

    private <R> List<R> call(Function<T, R> call) {
        List<R> results = new ArrayList<>(1);
        results.add(call.apply(type.cast(defaultImpl)));
        return results;
    }
}
