/*
 * Browses a directory of the device file system as a list. onCreate takes the start path from the
 * "dir" extra, or from saved state on recreation, then wires the list view to a lazily built
 * adapter and item manager. loadDirectory lists the folder on a background thread, sorts folders
 * first and then by name, and posts each entry to the adapter on the UI thread. Tapping a folder
 * pushes the current path onto a history stack; Back and Up pop it before leaving. FSFileObject
 * wraps a File as a FileObject, and RandomAccessStream gives it seekable reads.
 */
package fennevio.apps.undelete.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.AdapterView;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.FileSystem;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.io.BlockInputStream;
import fennevio.apps.undelete.storage.io.SeekableInputStream;
import fennevio.apps.undelete.storage.svc.aidl.FileSystemService;
import fennevio.apps.undelete.ui.base.BaseAdsActivity;
import fennevio.apps.undelete.ui.items.FileObjectLoader;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Ref;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.Delegates;
import kotlin.properties.ReadOnlyProperty;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Stack;

import org.lucasr.smoothie.AsyncListView;
import org.lucasr.smoothie.ItemManager;

import tiny.lib.kt.ext.IntentsKt;
import tiny.lib.kt.ext.Logger;
import tiny.lib.kt.ext.app.AppContextHolder;
import tiny.lib.misc.annotations.ContentView;
import tiny.lib.misc.app.ViewBuildersKt;

@ContentView(layout = "R.layout.fs_list_activity")
public final class FSListActivity extends BaseAdsActivity
{
	private final static String EXTRA_DIR = "dir";
	/**
	 * Property metadata for the delegates; index 0 is listView and 1 is directory, matching the
	 * indexes the getter and setter below pass in.
	 */
	static final KProperty[] properties = new KProperty[]
	{
		Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(FSListActivity.class), "listView", "getListView()Lorg/lucasr/smoothie/AsyncListView;")),
		Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(FSListActivity.class), "directory", "getDirectory()Ljava/lang/String;")),
		Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(FSListActivity.class), "loader", "getLoader()Lfahrbot/apps/undelete/ui/items/FileObjectLoader;")),
		Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(FSListActivity.class), "manager", "getManager()Lorg/lucasr/smoothie/ItemManager;")),
		Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(FSListActivity.class), "adapter", "getAdapter()Lfahrbot/apps/undelete/ui/items/FileObjectLoader$FileObjectAdapter;"))
	};

	private final ReadOnlyProperty listViewDelegate = ViewBuildersKt.createView(this, null, 1, null);
	/**
	 * A Kotlin notNull delegate, so reading directory before the first setDirectory throws an
	 * IllegalStateException.
	 */
	private final ReadWriteProperty directoryDelegate = Delegates.INSTANCE.notNull();

	/**
	 * Paths left by opening a subfolder, most recent on top; Back and Up pop them one at a time.
	 */
	private final Stack<String> history = new Stack<String>();

	private void startViewer(FSFileObject fileObject)
	{
		final Intent intent = new Intent(Intent.ACTION_VIEW)
			  .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			  .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
			  .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

		final Uri uri;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			uri = FileProvider.getUriForFile(this, "fennevio.apps.undelete.restored.files.provider",
				  fileObject.getFile());
		}
		else
		{
			uri = Uri.fromFile(fileObject.getFile());
		}

		intent.setDataAndType(uri, fileObject.getMimeType());

		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		String directory;

		Bundle extras = null;

		// The intent is read only on a fresh start; after recreation only savedInstanceState
		// supplies the path.
		if (savedInstanceState == null)
		{
			final Intent intent = getIntent();

			if (intent != null)
			{
				extras = intent.getExtras();
			}
		}

		if (extras == null)
		{
			extras = savedInstanceState;
		}

		if (extras != null)
		{
			directory = extras.getString(EXTRA_DIR);
		}
		else
		{
			directory = null;
		}

		if (directory != null)
		{
			final ActionBar ab = getSupportActionBar();

			if (ab != null)
			{
				ab.setDisplayHomeAsUpEnabled(true);
			}

			getListView().setOnItemClickListener(
				  new AdapterView.OnItemClickListener()
				  {
					  @Override
					  public void onItemClick(final AdapterView<?> parent, final View view, final int position,
											  final long id)
					  {
						  final Object item = getAdapter().getItem(position);
						  // The cast is checked, so a non-FSFileObject row is ignored on tap.
						  final FSFileObject fileObject = item instanceof FSFileObject ? (FSFileObject) item : null;

						  if (fileObject != null)
						  {
							  final FileType type = fileObject.getType();

							  switch (type)
							  {
								  case FOLDER:
									  // Opened with addToHistory true so Back returns to the
									  // current folder.
									  loadDirectory(fileObject.getFile().getAbsolutePath(), true);
									  break;

								  default:
									  // Any exception from startViewer, such as no app handling
									  // the MIME type, is caught and shown as a two-second toast.
									  try
									  {
										  startViewer(fileObject);
									  }
									  catch (final Exception ignored)
									  {
										  com.github.johnpersano.supertoasts.library.SuperActivityToast.create(FSListActivity.this, 1)
												.setText(getString(R.string.no_app_found_to_show_file))
												.setDuration(2000)
												.setFrame(2)
												.show();
									  }
									  break;
							  }
						  }
					  }
				  });

			getListView().setAdapter(getAdapter());
			getListView().setItemManager(getManager());

			// addToHistory is false here because no directory is set yet and getDirectory would
			// throw.
			loadDirectory(directory, false);
		}
		else
		{
			finish();
		}
	}

	public final void loadDirectory(final String dir, final boolean addToHistory)
	{
		if (addToHistory)
		{
			// The old path is pushed before it is replaced: at /sdcard, opening Download pushes
			// /sdcard and sets /sdcard/Download.
			history.push(getDirectory());
		}

		setDirectory(dir);
		// The old rows are cleared on the UI thread before the background job starts adding the
		// new ones.
		getAdapter().clear();

		final ActionBar ab = getSupportActionBar();
		if (ab != null)
		{
			ab.setSubtitle(getDirectory());
		}

		// Each listing numbers its entries from 1; the FSFileObject constructor stores that number
		// as the deletion date.
		final Ref.LongRef counter = new Ref.LongRef();
		counter.element = 1L;

		// lists the directory in the background and adds each entry on the UI thread
		final class DirectoryLister extends Lambda implements Function0
		{
			DirectoryLister()
			{
				super(0);
			}

			@Override
			public Object invoke()
			{
				return listFiles();
			}

			public final Unit listFiles()
			{
				// The path is read when the job runs, from the directory field rather than the dir
				// argument.
				final String path = getDirectory();
				final File[] files = new File(path).listFiles();

				// File.listFiles returns null when the path is not a readable directory; then
				// nothing is added and the job returns null.
				if (files != null)
				{
					final Collection<FSFileObject> collection = new ArrayList<FSFileObject>(files.length);

					for (final File file : files)
					{
						collection.add(new FSFileObject(file, counter.element++));
					}

					// Sorting uses compareTo, folders first and then names by String.compareTo,
					// which is case-sensitive: "Zeta" sorts before "alpha".
					final List filesList = CollectionsKt.sorted(collection);

					final class AddFileRunnable implements Runnable
					{
						private final FSFileObject file;

						AddFileRunnable(final FSFileObject file)
						{
							this.file = file;
						}

						@Override
						public final void run()
						{
							getAdapter().add(file);
						}
					}

					if (filesList != null)
					{
						for (final FSFileObject fileObject : (List<FSFileObject>) filesList)
						{
							// One runnable per entry keeps every adapter change on the UI thread,
							// as rows appear one by one.
							runOnUiThread(new AddFileRunnable(fileObject));
						}

						return Unit.INSTANCE;
					}

				}

				return null;
			}
		}

		AppContextHolder.getThreads().execute(new DirectoryLister());
	}

	/**
	 * Returns true when there is nothing to go back to, so the caller should leave; returns false
	 * after reloading the previous folder.
	 */
	public final boolean popDirectory()
	{
		if (!history.isEmpty())
		{
			final String s = history.pop();
			if (s != null)
			{
				loadDirectory(s, false);
				return false;
			}
		}

		return true;
	}

	@Override
	public boolean onSupportNavigateUp()
	{
		// At the top level the activity finishes and reports true; otherwise a folder was popped
		// and false is returned.
		if (popDirectory())
		{
			finish();
		}
		else
		{
			return false;
		}

		return true;
	}

	@Override
	public void onBackPressed()
	{
		// The default Back behavior runs only once the history is empty.
		if (popDirectory())
		{
			super.onBackPressed();
		}
	}

	public final void setDirectory(final String s)
	{
		directoryDelegate.setValue(this, properties[1], s);
	}

	public final AsyncListView getListView()
	{
		return (AsyncListView) listViewDelegate.getValue(this, properties[0]);
	}

	public final String getDirectory()
	{
		return (String) directoryDelegate.getValue(this, properties[1]);
	}

	/**
	 * LazyThreadSafetyMode.NONE does no locking; loader, manager and adapter are first reached
	 * from onCreate on the UI thread.
	 */
	private final Lazy loader = LazyKt
		  .lazy(
				LazyThreadSafetyMode.NONE,
				new Function0()
				{
					@Override
					public Object invoke()
					{
						return new FileObjectLoader(FSListActivity.this);
					}
				}
		  );


	public final FileObjectLoader getLoader()
	{
		return (FileObjectLoader) loader.getValue();
	}

	private final Lazy manager = LazyKt
		  .lazy(
				LazyThreadSafetyMode.NONE,
				new Function0()
				{
					@Override
					public Object invoke()
					{
						// Row content is loaded on four threads with preloading off, so only
						// visible rows are fetched.
						return new ItemManager.Builder(getLoader())
							  .setPreloadItemsEnabled(false)
							  .setPreloadItemsCount(0)
							  .setThreadPoolSize(4)
							  .build();
					}
				}
		  );

	public final ItemManager getManager()
	{
		return (ItemManager) manager.getValue();
	}

	private final Lazy adapter = LazyKt
		  .lazy(
				LazyThreadSafetyMode.NONE,
				new Function0()
				{
					@Override
					public Object invoke()
					{
						// The adapter starts with an empty list and a no-op position callback;
						// taps are handled by the list's OnItemClickListener instead.
						return getLoader()
							  .createAdapter(
									new ArrayList(),
									null,
									position -> Unit.INSTANCE
							  );
					}
				}
		  );

	public final FileObjectLoader.FileObjectAdapter getAdapter()
	{
		return (FileObjectLoader.FileObjectAdapter) adapter.getValue();
	}

	public final static class FSFileObject
		  extends FileObject implements Comparable<FSFileObject>
	{
		private final File file;

		/**
		 * i is the listing counter from loadDirectory, stored in the date-deleted slot; it is not
		 * a time.
		 */
		public FSFileObject(final File file, final long i)
		{
			super(0);
			this.file = file;
			setName(file.getName());
			setSize(file.length());
			setDateModified(file.lastModified());
			setType(FileType.fromFile(file));
			setDateDeleted(i);
		}

		public int compareFiles(final FSFileObject other)
		{
			// Folders sort before files; within each group names compare by String.compareTo.
			if (file.isDirectory() && !other.file.isDirectory())
			{
				return -1;
			}
			else if (!file.isDirectory() && other.file.isDirectory())
			{
				return 1;
			}

			return file.getName().compareTo(other.file.getName());
		}

		public final File getFile()
		{
			return file;
		}

		@Override
		public String buildPath(final String pRoot, final String pName, final long pInode)
		{
			// The parameters are ignored; the path is always the wrapped file's absolute path.
			return file.getAbsolutePath();
		}

		@Override
		protected void writeExtras(final Parcel dest, final int flags)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public BlockInputStream.BlockIndexMapper getIndexMapper()
		{
			// Block-index mapping is not offered here; reads go through newOperation instead.
			throw new UnsupportedOperationException();
		}

		@Override
		public SeekableInputStream newOperation(final FileSystemService fss)
		{
			try
			{
				// Opened read-only; if opening fails the error is logged and null is returned
				// instead of an exception.
				return new RandomAccessStream(new RandomAccessFile(file, "r"));
			}
			catch (final Exception e)
			{
				Logger.logError(this, "Failed to create IO!", e);
			}
			return null;
		}

		@Override
		public SeekableInputStream newOperation(final FileSystem fs)
		{
			try
			{
				// Same as the service variant; the file system argument is ignored.
				return new RandomAccessStream(new RandomAccessFile(file, "r"));
			}
			catch (final Exception e)
			{
				Logger.logError(this, "Failed to create IO!", e);
			}
			return null;
		}

		@Override
		public int compareTo(final FSFileObject another)
		{
			return compareFiles(another);
		}
	}

	private final static class RandomAccessStream extends SeekableInputStream
	{
		private final RandomAccessFile file;

		public RandomAccessStream(final RandomAccessFile f)
			  throws IOException
		{
			file = f;
			// length and position are fields of SeekableInputStream, set here and kept up to date
			// by the reads below.
			length = f.length();
		}

		@Override
		public synchronized int readAt(final long pos, final byte[] b, final int off, final int len)
			  throws IOException
		{
			file.seek(pos);
			// position is set to pos, not advanced by the bytes read: after readAt(100, b, 0, 10),
			// the next read() returns byte 100 again.
			position = pos;
			return file.read(b, off, len);
		}

		@Override
		public synchronized int read()
			  throws IOException
		{
			// Seeking on every call keeps read() at position even after readAt moved the file
			// pointer; both are synchronized so their seeks never interleave.
			file.seek(position);
			final int b = file.read();
			// At end of file read() returns -1 and position stays where it is.
			if (b >= 0) position++;
			return b;
		}

		@Override
		public void close()
			  throws IOException
		{
			file.close();
		}
	}

	public final static class Companion
	{
		private Companion() { }

		public final String getEXTRA_DIR()
		{
			return EXTRA_DIR;
		}

		/**
		 * Puts the path under the "dir" extra that onCreate reads back.
		 */
		public final Intent createIntent(final String dir)
		{
			return IntentsKt.toIntent(FSListActivity.class)
				  .putExtra(getEXTRA_DIR(), dir);
		}
	}

	public static final Companion Companion = new Companion();

	public static Intent createIntent(final String dir)
	{
		return Companion.createIntent(dir);
	}
}
