// Stand-in for the engine's native bridge: the engine can't run here, so this only lets the
// shared engine holder be built.
package io.flutter.embedding.engine

/**
 * Empty here, unlike Flutter's FlutterJNI, which declares the engine's native methods.
 */
class FlutterJNI
