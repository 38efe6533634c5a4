/*
 * Pairs a class's enum entry protos with the NameTable that resolves their names and with a
 * LockingStorage.
 */
package descriptors

import naming.NameTable
import proto.EnumEntryProto
import storage.LockingStorage

class DeserializedClass(@JvmField val classProto: ClassProto, @JvmField val context: Context) {
    class ClassProto(@JvmField val enumEntryList: List<EnumEntryProto>)

    class Context(@JvmField val nameResolver: NameTable, private val storage: LockingStorage) {
        fun storage(): LockingStorage = storage
    }
}
