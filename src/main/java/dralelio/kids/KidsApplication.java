package dralelio.kids;

import android.app.Application;

public class KidsApplication extends Application {

    /**
     * Application.onCreate runs before any activity, service or receiver is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // WifiUtils takes no Context, so it is given the application's here.
        WifiUtils.context = this;
    }
}
