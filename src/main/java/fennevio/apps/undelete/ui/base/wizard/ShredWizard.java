/*
 * Overwrites scan-result files after an optional yes/no confirmation and shows progress in a view
 * that the host provides. confirmAndShred builds the dialog on the UI thread and, on yes, hands
 * the host's shredFiles to a worker. The interface default forwards to the static helper, which
 * sets up the progress view on the UI thread and waits for it. It then walks the files on the
 * calling thread, and finally removes the view and calls complete on the main thread. The host's
 * abort flag, shredding flag, action mode and progress views are the state shared across these
 * steps.
 */
package fennevio.apps.undelete.ui.base.wizard;

import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v7.view.ActionMode;
import android.widget.Toast;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.DeepScanFileObject;
import fennevio.apps.undelete.storage.FastScanFileObject;
import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.util.AnalyticsLogger;
import fennevio.apps.undelete.util.FileSystemScanner;

import java.util.Collection;
import java.util.Random;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import tiny.lib.kt.ext.Logger;
import tiny.lib.kt.ext.app.AppContextHolder;
import tiny.lib.kt.ext.app.Dialogs;
import tiny.lib.kt.util.AsyncKt;
import tiny.lib.misc.MainThread;

/**
 * Allows support for asking and executing Shred Wizard
 */
public interface ShredWizard
        extends ShredWizardHost
{

   /**
    * Shred files (without asking user for confirmation)
    *
    * @param files    Files to shred
    * @param complete Action to perform after files are shred
    */
   default void shredFiles( final Collection<? extends FileObject> files, final Function0<Unit> complete )
   {
      // confirmAndShred calls this through the interface, so an implementer that overrides it
      // replaces the whole shred run.
      ShredWizardDefaults.shredFiles( this, files, complete );
   }

   /**
    * Holds the static bodies behind the interface methods; each takes the ShredWizard it acts on
    * as its first argument.
    */
   final class ShredWizardDefaults
   {

      /**
       * Asks the user for confirmation and shreds the files if the user selects YES.
       */
      public static void confirmAndShred( final ShredWizard wizard, final Collection<? extends FileObject> files, final Function0<Unit> complete )
      {
         // Only complete is checked here; files is passed through as is, and shredFiles treats
         // null or empty as nothing to do.
         Intrinsics.checkParameterIsNotNull( complete, "complete" );

         // The whole dialog build is posted to the UI thread, so the caller may be on any thread.
         AppContextHolder.getThreads().runOnUiThread( new Function0<Unit>()
         {
            public final void run()
            {
               Dialogs.INSTANCE.getContext();
               Dialogs.Builder dialog = new Dialogs.Builder();
               dialog.setCancelable( true );
               dialog.setTitle( R.string.shredConfirmTitle );
               dialog.setMessage( R.string.shredConfirmText );
               // Only the positive button starts work, and it moves the shred onto the app's
               // threads helper instead of running it in the dialog callback, because shredFiles
               // waits on a UI-thread task and writes storage blocks.
               dialog.setPositiveButton( R.string.yes, new Function1<DialogInterface, Unit>()
               {
                  @Override
                  public Unit invoke( final DialogInterface dialogInterface )
                  {
                     Intrinsics.checkParameterIsNotNull( dialogInterface, "$receiver" );
                     AppContextHolder.getThreads().execute( new Function0<Unit>()
                     {
                        public final void run()
                        {
                           wizard.shredFiles( files, complete );
                        }

                        @Override
                        public Unit invoke()
                        {
                           run();
                           return Unit.INSTANCE;
                        }
                     } );
                     return Unit.INSTANCE;
                  }
               } );

               // No only closes the dialog, so complete is never called on that path.
               dialog.setNegativeButton( R.string.no );
               dialog.create().show();
            }

            @Override
            public Unit invoke()
            {
               run();
               return Unit.INSTANCE;
            }
         } );
      }

      public static void shredFiles( final ShredWizard wizard, final Collection<? extends FileObject> files, final Function0<Unit> complete )
      {
         try
         {
            Intrinsics.checkParameterIsNotNull( complete, "complete" );

            // A null or empty collection returns at once without touching flags or views, and
            // complete is not invoked.
            if( files != null && !files.isEmpty() )
            {
               final Ref.BooleanRef show_toast = new Ref.BooleanRef();

               // The abort flag is cleared before shredding is marked true, so an abort left over
               // from an earlier run cannot cancel this one.
               wizard.getShredAborted().set( false );
               wizard.setShredding( true );

               // get() blocks this thread until the UI task has finished, so the progress view is
               // attached and its maximum set before the loop posts its first update.
               AsyncKt.runOnUi( wizard, new Function0<Unit>()
               {
                  public final void run()
                  {
                     ActionMode action_mode = wizard.getActionMode();
                     if( action_mode != null )
                     {
                        action_mode.finish();
                     }

                     wizard.getProgress().addView( wizard.getShredProgress().getView() );
                     wizard.getShredProgress().setMax( files.size() );
                     // Position -1 comes before the first real index 0 that the loop reports.
                     wizard.getShredProgress().update( -1,
                             R.string.message_initializing, false );
                     wizard.getShredProgress().setMessage( AppContextHolder.INSTANCE.getString( R.string.restore_files_progress, 1, files.size() ) );
                  }

                  @Override
                  public Unit invoke()
                  {
                     run();
                     return Unit.INSTANCE;
                  }
               } ).get();

               // show_toast turns true only after setup has completed, and any abort seen in the
               // loop switches it to false; nothing sets it back.
               show_toast.element = true;

               // One Random instance supplies the overwrite bytes for every file in this run.
               final Random rng = new Random();
               AnalyticsLogger.instance.logFilesShredded( files.size() );

               int i = 0;
               // Files are walked in the collection's iteration order, and i counts every file,
               // skipped or not, so each index sent to the progress view matches the file's place
               // in the collection.
               for( final FileObject file : files )
               {
                  // Once the abort flag is set, each remaining file is skipped without a progress
                  // update or a write, but the loop still runs to the end so the cleanup below is
                  // still scheduled.
                  if( wizard.getShredAborted().get() )
                  {
                     show_toast.element = false;
                  } else
                  {
                     // The loop index is copied into a final local because the posted task reads
                     // it after i has moved on; with three files the tasks report positions 0, 1
                     // and 2 and message arguments 1, 2 and 3 of 3.
                     final int fi = i;
                     // The update is posted without waiting, so the UI can lag behind the loop; a
                     // failure in it is logged and does not stop the shred.
                     AppContextHolder.getThreads().runOnUiThread( new Function0<Unit>()
                     {
                        public final void run()
                        {
                           try
                           {
                              wizard.getShredProgress().update( fi,
                                      ( AppContextHolder.INSTANCE.getString( R.string.shredding_file, file.getDisplayName() ) ), false );
                              wizard.getShredProgress().setMessage( AppContextHolder.INSTANCE.getString( R.string.restore_files_progress, fi + 1, files.size() ) );
                           } catch( Exception e )
                           {
                              Logger.logError( wizard, "Error", e );
                           }
                        }

                        @Override
                        public Unit invoke()
                        {
                           run();
                           return Unit.INSTANCE;
                        }
                     } );

                     // Every processed file is marked selected, whether or not it is overwritten
                     // below.
                     file.setSelected( true );

                     // Only files with an inode of 0 get data overwritten; the others are only
                     // marked and counted.
                     if( file.getInode() == 0 )
                     {
                        try
                        {
                           // The offset comes from the file's index mapper at index 0, so only the
                           // single block found there is overwritten. A FileObject that is neither
                           // of the two scan types fails the cast, and that error is caught and
                           // logged like a write failure.
                           long offset = ( file instanceof FastScanFileObject ? ( (FastScanFileObject) file ).getIndexMapper() : ( (DeepScanFileObject) file ).getIndexMapper() ).mapIndex( 0L );

                           // Overwrite the data three times with random bytes
                           byte[] buff = new byte[ file.getStorageHandler().getBlockSize() ];
                           // Each pass fills the same block-sized buffer with fresh random bytes
                           // and writes it to the same offset, three writes in all.
                           for( int j = 0; j < 3; j++ )
                           {
                              rng.nextBytes( buff );
                              file.getStorageHandler().writeBlock( offset, buff );
                           }

                           // flush is called once, after all three passes, not after each write.
                           file.getStorageHandler().flush();

                           // The loop waits 200 ms after each overwritten file, so five such files
                           // add at least one second to the run.
                           SystemClock.sleep( 200 );
                        } catch( Exception e )
                        {
                           Logger.logError( wizard, "Error", e );
                        }
                     }
                  }

                  ++i;
               }

               // Cleanup is queued on the scanner's executor instead of running here, then moved
               // to the main thread if the executor thread is not that thread; both branches run
               // the same steps.
               FileSystemScanner.getInstance().getExecutor().execute( new Function0<Unit>()
               {
                  public final void run()
                  {
                     AppContextHolder.getThreads();
                     if( Thread.currentThread() == MainThread.thread() )
                     {
                        // The toast appears only when no abort was seen during the loop.
                        if( show_toast.element )
                        {
                           Toast.makeText( (Context) AppContextHolder.INSTANCE,
                                   AppContextHolder.INSTANCE.getString( R.string.toast_text_shred_complete ),
                                   Toast.LENGTH_LONG ).show();
                        }

                        // The view is removed and the shredding flag cleared before complete runs,
                        // so the callback sees the host as idle.
                        wizard.getProgress().removeView( wizard.getShredProgress().getView() );
                        wizard.setShredding( false );

                        complete.invoke();
                     } else
                     {
                        // Same steps as the branch above, posted to the main thread so that the
                        // toast and the view removal run there.
                        MainThread.post( new Runnable()
                        {
                           @Override
                           public final void run()
                           {
                              if( show_toast.element )
                              {
                                 Toast.makeText( (Context) AppContextHolder.INSTANCE,
                                         AppContextHolder.INSTANCE.getString( R.string.toast_text_shred_complete ),
                                         Toast.LENGTH_LONG ).show();
                              }

                              wizard.getProgress().removeView( wizard.getShredProgress().getView() );
                              wizard.setShredding( false );

                              complete.invoke();
                           }
                        } );
                     }
                  }

                  @Override
                  public Unit invoke()
                  {
                     run();
                     return Unit.INSTANCE;
                  }
               } );
            }
         } catch( Throwable t )
         {
            // Any throwable from setup, including the checked exceptions get() can raise, leaves
            // unchanged, and the flags set above stay as they are.
            throw rethrow( t );
         }
      }

      /**
       * Delegates to the default implementation of {@link ShredWizardHost}.
       */
      public static boolean isRunning( final ShredWizard wizard )
      {
         return ShredWizardHost.ShredAbortGuard.confirmAbortIfBusy( wizard );
      }

      // Rethrows checked exceptions (e.g. from Future.get()) without declaring them
      @SuppressWarnings( "unchecked" )
      private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T
      {
         throw (T) thrown;
      }
   }

}
