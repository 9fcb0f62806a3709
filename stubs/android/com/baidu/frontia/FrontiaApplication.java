/*
 * Stand-in for the Baidu Frontia SDK, which no registry serves: the Application class that an app
 * using Frontia (push) extends. The stand-in needs no set-up, so it is a plain Application.
 */
package com.baidu.frontia;

import android.app.Application;

public class FrontiaApplication extends Application {
}
