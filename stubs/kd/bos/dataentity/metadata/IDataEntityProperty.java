// Stand-in for the business platform (not the platform's code).
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {
    /** The field's caption; the stand-in's metadata has none, so it is the field key. */
    default LocaleString getDisplayName() {
        return new LocaleString(getName());
    }
}
