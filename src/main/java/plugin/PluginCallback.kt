/*
 * A marker interface with no members to implement.
 */
package plugin

interface PluginCallback
