/*
 * Stand-in, written from this project's calls, for the HR base platform's interface of this name.
 */
package kd.hr.hbp.common.cache;

public interface IHRAppCache {

    <T> T get(String key, Class<T> type);

    void put(String key, Object value);

    void remove(String key);
}
