/*
 * Pairs a FlutterJNI instance with an ExecutorService; it has no behaviour of its own.
 */
package loader

import io.flutter.embedding.engine.FlutterJNI
import java.util.concurrent.ExecutorService

class EngineLoader(@JvmField val jni: FlutterJNI, @JvmField val executor: ExecutorService)
