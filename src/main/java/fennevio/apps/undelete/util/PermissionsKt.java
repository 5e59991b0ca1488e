/*
 * Asks Android for runtime permissions through RxPermissions and reports the outcome to a closure.
 * The request is subscribed and observed on the main thread. A granted result calls the closure
 * with true, while a denial or an error shows a dialog. The dialog's retry button starts the whole
 * request again and any other button calls the closure with false, so the closure hears false only
 * after the user declines to retry.
 */
package fennevio.apps.undelete.util;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import com.tbruyelle.rxpermissions2.RxPermissions;

import fennevio.apps.undelete.R;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.rxkotlin.SubscribersKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import tiny.lib.kt.ext.app.Dialogs;

import java.util.Arrays;

public final class PermissionsKt {

    /**
     * Wraps the activity in a new RxPermissions, uses the activity as the dialog context, and
     * offers a cancel button on the first dialog.
     */
    public static final void requestPermissions(FragmentActivity $receiver, String[] permissions, Function1<? super Boolean, Unit> closure) {
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        Intrinsics.checkParameterIsNotNull(permissions, "permissions");
        Intrinsics.checkParameterIsNotNull(closure, "closure");
        PermissionsKt.requestPermissions(new RxPermissions($receiver), $receiver, permissions, true, closure);
    }

    /**
     * showCancel affects only the first retry dialog: each retry passes true, so every later
     * dialog offers cancel even when the first did not.
     */
    public static final void requestPermissions(final RxPermissions $receiver, final Context context, final String[] permissions, final boolean showCancel, final Function1<? super Boolean, Unit> closure) {
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(permissions, "permissions");
        Intrinsics.checkParameterIsNotNull(closure, "closure");

        // Tells the user the permissions are missing and offers to ask again
        final class RetryDialog extends Lambda implements Function0 {
            public final void show() {
                int[] buttons;
                // Without showCancel the dialog offers only the retry button, so it gives no
                // button for declining.
                if (showCancel) {
                    buttons = new int[]{R.string.retry, android.R.string.cancel};
                } else {
                    buttons = new int[]{R.string.retry};
                }
                Dialogs.create(R.string.app_name, R.string.message_failed_obtain_permissions, false,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Retry starts a fresh request through this same method with
                                // showCancel true; any other button reports failure to the
                                // closure.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    PermissionsKt.requestPermissions($receiver, context, permissions, true, closure);
                                } else {
                                    closure.invoke(false);
                                }
                            }
                        }, Arrays.copyOf(buttons, buttons.length)).show();
            }

            RetryDialog() {
                super(0);
            }

            @Override
            public Object invoke() {
                show();
                return Unit.INSTANCE;
            }
        }
        // Created once per request and shared by both handlers below, so a denial and an error
        // lead to the same prompt.
        RetryDialog dialog = new RetryDialog();
        // Subscribing and observing on the main thread keeps both handlers, which show dialogs, on
        // the UI thread.
        Observable<Boolean> request = $receiver.request(Arrays.copyOf(permissions, permissions.length)).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread());
        Intrinsics.checkExpressionValueIsNotNull(request, "request(*permissions)\n  \u2026dSchedulers.mainThread())");

        final class GrantHandler extends Lambda implements Function1 {
            public final void invoke(Boolean granted) {
                Intrinsics.checkExpressionValueIsNotNull(granted, "granted");
                // The closure gets only true from here; a false result goes to the dialog instead.
                if (granted) {
                    closure.invoke(granted);
                } else {
                    dialog.show();
                }
            }

            GrantHandler() {
                super(1);
            }

            @Override
            public Object invoke(Object value) {
                invoke((Boolean) value);
                return Unit.INSTANCE;
            }
        }

        final class ErrorHandler extends Lambda implements Function1 {
            public final void invoke(Throwable it) {
                // The error itself is not passed to the closure; the user gets the retry dialog
                // instead.
                Intrinsics.checkParameterIsNotNull(it, "it");
                dialog.show();
            }

            ErrorHandler() {
                super(1);
            }

            @Override
            public Object invoke(Object value) {
                invoke((Throwable) value);
                return Unit.INSTANCE;
            }
        }

        // onComplete does nothing, so only the grant result and errors are acted
        // on.
        SubscribersKt.subscribeBy(request, new ErrorHandler(), () -> Unit.INSTANCE, new GrantHandler());
    }

    /**
     * For example, mask 4 with showCancel false still calls with true, while mask 0 keeps the
     * value passed in; marker is not read.
     */
    public static void requestPermissions$default(RxPermissions rxPermissions, Context context, String[] permissions, boolean showCancel, Function1 closure, int mask, Object marker) {
        // Bit 4 of the mask marks showCancel as left out by the caller
        if ((mask & 4) != 0) {
            showCancel = true;
        }

        requestPermissions(rxPermissions, context, permissions, showCancel, closure);
    }
}
