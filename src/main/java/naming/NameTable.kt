/*
 * The strings that integer name indexes, such as an EnumEntryProto's name, point into.
 */
package naming

class NameTable(@JvmField val strings: List<String>)
