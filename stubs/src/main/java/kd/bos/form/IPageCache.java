/*
 * Stand-in, written from this project's calls, for the host platform's interface of this name: a
 * form's string cache.
 */
package kd.bos.form;

import java.util.Map;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void put(Map<String, String> values);

    void remove(String key);

    Map<String, String> getAll();

    String getBigObject(String key);

    void putBigObject(String key, String value);

    String getPageId();

    void saveChanges();
}
