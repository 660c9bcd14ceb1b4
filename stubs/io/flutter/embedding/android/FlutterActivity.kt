// Stand-in for the Flutter engine's FlutterActivity (no engine is rebuilt here): onCreate makes a
// FlutterEngine, hands it to configureFlutterEngine and shows a plain view instead of Dart's frames.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import android.view.View
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine(this)
        flutterEngine = engine
        configureFlutterEngine(engine)
        setContentView(View(this))
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
