// Stand-in for the business platform (not the platform's code): a field of an entity type; a
// reference field names the entity it points to.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String refEntity;
    private final boolean mustInput;

    public DynamicProperty(String name, String refEntity) {
        this(name, refEntity, false);
    }

    public DynamicProperty(String name, String refEntity, boolean mustInput) {
        this.name = name;
        this.refEntity = refEntity;
        this.mustInput = mustInput;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The entity a reference field points to, or null for a plain field. */
    public String getRefEntity() {
        return refEntity;
    }

    /** Whether the field is required (listed under "mustinput" in the data file). */
    public boolean isMustInput() {
        return mustInput;
    }
}
