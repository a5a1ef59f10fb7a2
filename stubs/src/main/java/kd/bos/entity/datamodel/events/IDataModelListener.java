/*
 * Stand-in, written from this project's calls, for the host platform's interface of this name: what
 * a data model tells its listeners.
 */
package kd.bos.entity.datamodel.events;

public interface IDataModelListener {
    void propertyChanged(PropertyChangedArgs e);

    void beforeDeleteRow(BeforeDeleteRowEventArgs e);
}
