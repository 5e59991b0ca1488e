/*
 * Base for file-type analyzers. The constructor gathers FileTypes from ProvidesTypes annotations
 * up the class chain, and the match methods compare them with a list of enum ordinals, where null
 * means no filter. Subclasses implement detect and analyze, using startsWithAt to check magic
 * bytes.
 */
package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;

import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.deep.analyzers.annotations.ProvidesTypes;

import java.util.ArrayList;

import tiny.lib.misc.annotations.keep.KeepClass;

@KeepClass
public abstract class FileAnalyzer {
	private Context context = null;
	private FileType[] types;

	/**
	 * Apply this analyzer for provided ordinals?
	 * 
	 * @return true, if so, false otherwise.
	 */
	public boolean matchesOrdinals(int[] ordinals) {
		if (ordinals == null)
			return true;

		// Any one shared ordinal is enough; an empty array falls through to false.
		for (int i : ordinals)
			for (FileType type : types)
				if (i == type.ordinal())
					return true;

		return false;
	}

	protected boolean startsWithAt(byte[] prefix, byte[] buffer, int offset) {
		// Guards the reads below: a 6-byte prefix at offset 510 of a 512-byte buffer needs 516
		// bytes, so the method returns false.
		if (buffer.length < prefix.length + offset) {
			return false;
		}

		for (int i = 0; i < prefix.length; ++i) {
			if (prefix[i] != buffer[i + offset])
				return false;
		}
		return true;
	}

	protected boolean isSameType(FileType expected, FileType probed) {
		return expected == probed;
	}

	/**
	 * Apply this analyzer for specified type?
	 * 
	 * @return true, if so, false otherwise.
	 */
	public final boolean matchesType(FileType type, int[] ordinals) {
		if (ordinals == null)
			return true;

		for (int i : ordinals)
			for (FileType check : types) {
				// Both conditions must hold for the same declared type: it equals the probed type,
				// and its ordinal is in the list.
				if (isSameType(type, check) && i == check.ordinal())
					return true;
			}
		return false;
	}

	public FileAnalyzer(Context context) {
		Class<?> clazz = getClass();
		ArrayList<FileType> tmp = new ArrayList<FileType>();

		// Walks upward from the concrete class, so its own types come before inherited ones, and
		// duplicates are kept.
		while (clazz != null && clazz != FileAnalyzer.class) {
			ProvidesTypes pt = clazz.getAnnotation(ProvidesTypes.class);
			if (pt != null) {
				for (FileType t : pt.value())
					tmp.add(t);
			}
			clazz = clazz.getSuperclass();
		}
		this.types = tmp.toArray(new FileType[tmp.size()]);
		this.context = context;
	}

	public FileType[] getTypes() {
		return types;
	}

	public abstract boolean detect(final FileObject object, final byte[] buffer, final int pos)
			throws Exception;

	public abstract boolean analyze(final FileObject object, final byte[] buffer, final int pos)
			throws Exception;
}
