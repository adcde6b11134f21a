/*
 * Builds a React Native context on the Robolectric application, optionally resumed with a real
 * Activity, and takes both native modules from ObvalioPackage so tests can call their methods
 * directly. Each call gets a Result, a Promise that only records how it was settled. Result.await
 * pumps the main looper, so callbacks and broadcast receivers posted there run, and gives up after
 * about 20 seconds. Events the modules send to JavaScript are appended to the events list. The USB
 * connection is read by reflection so tests can inspect the bytes written to it.
 */
package com.obvalio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Looper;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** React Native's host part: the context over the Robolectric app, and the modules from ObvalioPackage. */
class TestHost extends BridgeReactContext {
    /** The events sent to JavaScript, as "name payload". */
    final List<String> events = new CopyOnWriteArrayList<>();
    final USBPrinterModule usb;
    final WorldlineTimModule tim;

    TestHost(boolean withActivity) {
        super(RuntimeEnvironment.getApplication());
        // Passing false leaves the context with no current activity, which is how the TIM test
        // gets connect to reject with NO_ACTIVITY.
        if (withActivity) {
            onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        }
        // Indexes 0 and 1 rely on createNativeModules adding the USB module before the TIM module;
        // if that order changes, these casts throw ClassCastException.
        List<NativeModule> modules = new ObvalioPackage().createNativeModules(this);
        usb = (USBPrinterModule) modules.get(0);
        tim = (WorldlineTimModule) modules.get(1);
    }

    /** Runs a module call as JavaScript would, with a new promise. */
    static Result call(Consumer<Result> job) {
        Result result = new Result();
        // The job runs on the calling thread and may settle the Result before call returns, or
        // later from the main looper or a worker thread, so callers always go through await.
        job.accept(result);
        return result;
    }

    /** The printer connection that the USB module holds open, or null. */
    UsbDeviceConnection usbConnection() throws ReflectiveOperationException {
        // Looks the field up by the name connection; if it is renamed in USBPrinterModule, this
        // throws NoSuchFieldException.
        Field field = USBPrinterModule.class.getDeclaredField("connection");
        field.setAccessible(true);
        return (UsbDeviceConnection) field.get(usb);
    }

    @Override
    public boolean hasActiveReactInstance() {
        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
        // Every request gets this one lambda, which implements only RCTDeviceEventEmitter; the
        // cast to T is unchecked, so asking for any other module type fails with
        // ClassCastException where the caller uses the result. An emit of usbPrinterAttached with
        // a map is recorded as "usbPrinterAttached {...}".
        return (T) (DeviceEventManagerModule.RCTDeviceEventEmitter) (name, data) -> events.add(name + " " + data);
    }

    /** A JavaScript promise: records how it was settled. */
    static class Result implements Promise {
        /**
         * Volatile because a module may settle the promise on a worker thread while await polls on
         * the test thread.
         */
        volatile boolean settled;
        volatile Object value;
        volatile String code;
        volatile String message;

        /** Runs the main looper until settled, up to 20 s; returns the resolved value. */
        Object await() {
            // 2000 rounds of idle plus a 10 ms sleep make the roughly 20 s limit. Idling runs
            // queued main-looper work, and the sleep gives other threads time to finish.
            for (int i = 0; i < 2000 && !settled; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            assertTrue("promise not settled", settled);
            return value;
        }

        ReadableMap map() {
            return (ReadableMap) await();
        }

        /** Awaits a rejection and returns its code. */
        String rejection() {
            // A rejection never sets value, so await returns null here and code is the only
            // outcome; a promise that resolved instead returns a null code.
            await();
            return code;
        }

        /**
         * Value is written before the volatile settled flag, so a thread that sees settled as true
         * also sees the value.
         */
        @Override public void resolve(Object value) { this.value = value; settled = true; }
        @Override public void reject(String code, String message) { reject(code, message, null, null); }
        @Override public void reject(String code, Throwable e) { reject(code, null, e, null); }
        @Override public void reject(String code, String message, Throwable e) { reject(code, message, e, null); }
        @Override public void reject(Throwable e) { reject(null, null, e, null); }
        @Override public void reject(Throwable e, WritableMap userInfo) { reject(null, null, e, userInfo); }
        @Override public void reject(String code, WritableMap userInfo) { reject(code, null, null, userInfo); }
        @Override public void reject(String code, Throwable e, WritableMap userInfo) { reject(code, null, e, userInfo); }
        @Override public void reject(String code, String message, WritableMap userInfo) { reject(code, message, null, userInfo); }
        @Override public void reject(String message) { reject(null, message, null, null); }

        /**
         * Every other reject overload ends here; the Throwable and userInfo are dropped, so tests
         * can compare only code and message.
         */
        @Override
        public void reject(String code, String message, Throwable e, WritableMap userInfo) {
            this.code = code;
            this.message = message;
            settled = true;
        }
    }
}
