package com.miroro.udriver;

import android.app.Activity;
import android.os.Process;

import com.miroro.udriver.Messages.BasicMessage;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import retrofit2.Call;

/**
 * Reports an uncaught exception (the app, the screen, the stack trace and the driver code) through
 * the API service, then ends the process.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Activity mActivity;

    public ExceptionHandler(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        TMobile globalContext = (TMobile) mActivity.getApplicationContext();
        StringWriter stackTrace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stackTrace));
        final Call<BasicMessage> call = globalContext.mApiService.ReportUncaughtException("UDriver",
                mActivity.getClass().getSimpleName(), stackTrace.toString(), globalContext.mDriverCode);

        // The crashed thread may be the UI thread, which must not use the network: the report goes
        // out on its own thread, and the process waits for it a few seconds at most.
        Thread report = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    call.execute();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        report.start();
        try {
            report.join(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Process.killProcess(Process.myPid());
    }
}
