/*
 * The Application base of the flavour that runs without the aggregator (STMainApplication through
 * BaseApplication); it adds nothing to Application.
 */
package com.dordavia.sdk;

import android.app.Application;

public class PyzApplication extends Application {
}
