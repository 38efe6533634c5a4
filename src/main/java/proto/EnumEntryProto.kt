package proto

/** [name] is an index into the class's NameTable. */
class EnumEntryProto(@JvmField val name: Int)
