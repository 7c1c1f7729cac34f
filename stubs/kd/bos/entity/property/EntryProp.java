// Stand-in for the business platform (not the platform's code): an entry (a list of rows) of an
// entity type.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp implements IDataEntityProperty {
    private final String name;
    public DynamicObjectType _collectionItemPropertyType;

    public EntryProp(String name, DynamicObjectType rowType) {
        this.name = name;
        this._collectionItemPropertyType = rowType;
    }

    @Override
    public String getName() {
        return name;
    }
}
