/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: an entry
 * shown as cards; it keeps the visibility of the controls inside each card.
 */
package kd.bos.form.cardentry;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;

public class CardEntry extends EntryGrid {
    private final Map<String, Boolean> childVisible = new LinkedHashMap<>();

    /** Selects the card of that row, which becomes the entry's current row; the client reports it as a row click after the response. */
    public void selectCard(int row) {
        selectRows(row);
        getModel().setEntryCurrentRowIndex(getKey(), row);
        ((FormView) getView()).postRowClick(this, row);
    }

    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String key : keys) {
            childVisible.put(key + "#" + row, visible);
        }
    }

    /** Visibility per control key#row as last set. */
    public Map<String, Boolean> getChildVisible() {
        return childVisible;
    }
}
