package z1;

import android.app.Application;

/**
 * The application base that MainApplication builds on.
 */
public class b_2 extends Application {
}
