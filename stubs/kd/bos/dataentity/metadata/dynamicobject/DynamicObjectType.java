// Stand-in for the business platform (not the platform's code): the type of a data entity or of an
// entry row, derived from the records in the stand-in's store.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.EntryProp;

public class DynamicObjectType {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private LocaleString displayName;

    public DynamicObjectType(String name) {
        this.name = name;
        this.displayName = new LocaleString(name);
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = new LocaleString(displayName);
    }

    public void addProperty(IDataEntityProperty property) {
        if (!properties.containsKey(property.getName())) {
            properties.add(property);
        }
    }

    /** The row type of the entry of that name, or null when the type has no such entry. */
    public DynamicObjectType getEntryType(String entryName) {
        IDataEntityProperty p = properties.get(entryName);
        return p instanceof EntryProp ? ((EntryProp) p)._collectionItemPropertyType : null;
    }

    /** The entity a reference field points to, or null. */
    public String getRefEntity(String field) {
        IDataEntityProperty p = properties.get(field);
        return p instanceof DynamicProperty ? ((DynamicProperty) p).getRefEntity() : null;
    }
}
