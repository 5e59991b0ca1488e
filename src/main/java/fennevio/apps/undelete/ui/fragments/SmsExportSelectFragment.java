/*
 * Shows a preference-backed dialog, built from the sms_restore_preferences XML, whose
 * restore-to-file item runs a callback set by the caller and then closes the dialog. The callback
 * starts as the no-op action, so a click before any callback is set only dismisses the dialog. The
 * item itself is fetched through a Kotlin property delegate, with the kProperties entry naming the
 * property.
 */
package fennevio.apps.undelete.ui.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.preference.Preference;
import android.view.View;

import fennevio.apps.undelete.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.ReadOnlyProperty;
import kotlin.reflect.KProperty;

import tiny.lib.kt.ext.app.AppContextHolder;
import tiny.lib.misc.annotations.PreferencesXml;
import tiny.lib.misc.app.ExKtPreferenceDialogFragment;

@PreferencesXml( value = R.xml.sms_restore_preferences )
public final class SmsExportSelectFragment
        extends ExKtPreferenceDialogFragment
{

   /**
    * Exposes the fixed tag string through a static companion instance.
    */
   public static final class Companion
   {
      private Companion()
      {
      }

      public final String getTag()
      {
         return SmsExportSelectFragment.TAG;
      }
   }

   private static String TAG = "SmsExportSelectFragment";

   /**
    * Null is rejected, so getOnSelectedCallback never returns null and the click handler can
    * invoke the result directly.
    */
   public void setOnSelectedCallback( Function0<Unit> callback )
   {
      Intrinsics.checkParameterIsNotNull( callback, "<set-?>" );
      onSelectedCallback = callback;
   }

   public Function0<Unit> getOnSelectedCallback()
   {
      return onSelectedCallback;
   }

   @Override
   public void onCreate( Bundle savedInstanceState )
   {
      super.onCreate( savedInstanceState );
   }

   @Override
   public void onViewCreated( View view, Bundle savedInstanceState )
   {
      Intrinsics.checkParameterIsNotNull( view, "view" );

      super.onViewCreated( view, savedInstanceState );

      // The callback runs before dismiss, so it executes while the dialog is still open; returning
      // true marks the click as handled.
      getPrefItemRestoreToFile().setOnPreferenceClickListener( new Preference.OnPreferenceClickListener()
      {
         @Override
         public final boolean onPreferenceClick( Preference it )
         {
            getOnSelectedCallback().invoke();
            dismiss();
            return true;
         }
      } );
   }

   @Override
   public Dialog onCreateDialog( Bundle savedInstanceState )
   {
      Dialog dialog = super.onCreateDialog( savedInstanceState );
      // The title is set on the dialog the base class builds, so the rest of that dialog's setup
      // is kept.
      dialog.setTitle( R.string.sms_restore_select_title );
      Intrinsics.checkExpressionValueIsNotNull( dialog, "dialog" );
      return dialog;
   }

   /**
    * Index 0 describes the prefItemRestoreToFile property and is the KProperty passed to the
    * delegate on each read in getPrefItemRestoreToFile.
    */
   static final KProperty[] kProperties = { Reflection.property1( new PropertyReference1Impl( Reflection.getOrCreateKotlinClass( SmsExportSelectFragment.class ), "prefItemRestoreToFile", "getPrefItemRestoreToFile()Landroid/preference/Preference;" ) ) };

   public static final SmsExportSelectFragment.Companion Companion = new SmsExportSelectFragment.Companion();

   /**
    * The delegate comes from AppContextHolder.preference() and is asked for the Preference on each
    * call to getPrefItemRestoreToFile.
    */
   private final ReadOnlyProperty prefItemRestoreToFileDelegate = AppContextHolder.preference();
   private Function0<Unit> onSelectedCallback = NoOpAction.INSTANCE;

   public final Preference getPrefItemRestoreToFile()
   {
      return (Preference) prefItemRestoreToFileDelegate.getValue( this, kProperties[0] );
   }

}
