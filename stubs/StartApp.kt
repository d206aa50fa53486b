// The README's start command runs this: the device stand-in boots the real app and runs a script of
// touchpad keys, e.g. mvn -B -q test -Dtest=StartApp -Dkeys="wait:200 right enter", printing the
// screen after each step and copying the saved videos to -Dout (default target/saved).
package stubs

import org.junit.Test
import org.junit.runner.RunWith
import java.io.File
import java.io.OutputStream
import java.io.PrintStream
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
class StartApp {
    @Test
    fun start() {
        // Robolectric writes a line to stderr for every broadcast; the screen is what this prints.
        System.setErr(PrintStream(OutputStream.nullOutputStream()))
        val device = Device()
        device.step("launch")
        device.run(System.getProperty("keys", ""))
        device.copySaved(File(System.getProperty("out", "target/saved")))
        device.licence.stop()
    }
}
