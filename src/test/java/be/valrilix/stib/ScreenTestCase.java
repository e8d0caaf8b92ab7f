package be.valrilix.stib;

import org.robolectric.annotation.Config;

/**
 * Base of the screen tests, on a tall phone, so that the long lists that they read are shown whole.
 */
@Config(qualifiers = "w360dp-h1200dp")
public abstract class ScreenTestCase extends AppTestCase {
}
