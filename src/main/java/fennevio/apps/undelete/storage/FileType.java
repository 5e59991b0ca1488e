/*
 * Lists the file formats the app recognizes, each with a category value matching the tab values in
 * FileTypeTabs, a thumbnail drawable, an optional extension and whether it shows in the chooser.
 * Types are found by ordinal when read from a parcel, by file name suffix, or from a File.
 * FileTypeTabs turns category values into tab titles and names. MetadataTag names the keys that
 * FileObject.MetadataMap stores and parcels by ordinal, so the order of both enums is part of the
 * parcel format.
 */
package fennevio.apps.undelete.storage;

import fennevio.apps.undelete.R;

import java.io.File;
import java.util.Locale;

import tiny.lib.kt.ext.app.AppContextHolder;
import tiny.lib.misc.annotations.keep.KeepClass;
import tiny.lib.misc.annotations.keep.KeepMembers;

/**
 * Declaration order matters twice: ordinals travel in parcels, and fromFileName returns the first
 * constant whose name is a suffix.
 */
@KeepClass
@KeepMembers
public enum FileType
{
    // RAW
    RAW(0, R.drawable.file_type_raw, false),
    
    // literal images
    BMP(1, R.drawable.file_format_bmp, true),
    JPG(1, R.drawable.file_format_jpg, true),

    PNG(1, R.drawable.file_format_png, true),
    MNG(1, R.drawable.file_format_png, true),
    JNG(1, R.drawable.file_format_png, true),

    // audio
    MP3(2, R.drawable.file_format_mp3, true),
    OGG(2, R.drawable.file_type_audio, true),
    OGM(2, R.drawable.file_type_audio, true),
    WAV(2, R.drawable.file_format_wav, true),
    FLAC(2, R.drawable.file_type_audio, true),
    AMR(2, R.drawable.file_type_audio, true),

    // MP4 (video+audio)
    MP4(4, R.drawable.file_format_mpeg, true),
    /**
     * Categorized as audio with extension "m4a", so getExtension gives "m4a"; fromFileName matches
     * on constant names, so a ".m4a" file maps to RAW while ".mp4a" maps here.
     */
    MP4A(2, R.drawable.file_format_mpeg, "m4a", true),

    PDF(8, R.drawable.file_format_pdf, true),

    // binary formats
    ZIP(16, R.drawable.file_format_zip, true),
    /**
     * Shares ZIP's archive category and icon.
     */
    APK(16, R.drawable.file_format_zip, true),

    // books
    EPUB(32, R.drawable.file_type_text, true),
    
    // OpenOffice / OpenDocument formats
    SXC(8, R.drawable.file_type_text, true),
    SXD(8, R.drawable.file_type_text, true),
    SXI(8, R.drawable.file_type_text, true),
    SXW(8, R.drawable.file_type_text, true),
    ODT(8, R.drawable.file_format_doc, true),
    ODG(8, R.drawable.file_type_text, true),
    ODS(8, R.drawable.file_type_text, true),
    ODP(8, R.drawable.file_type_text, true),

    // Microsoft Office Open XML formats
    DOCX(8, R.drawable.file_format_doc, true),
    XLSX(8, R.drawable.file_format_xls, true),
    PPTX(8, R.drawable.file_format_ppt, true),


    // others
    LOG(8, R.drawable.file_type_text, false),
    TXT(8, R.drawable.file_type_text, false),
    XML(8, R.drawable.file_type_text, false),
    JAR(16, R.drawable.file_format_zip, true),
    AVI(4, R.drawable.file_format_avi, true),
    MKV(4, R.drawable.file_type_video, true),
    /**
     * Subtitles are grouped with video but hidden from the chooser.
     */
    SRT(4, R.drawable.file_type_video, false),

    GIF(1, R.drawable.file_format_gif, true),

    // folder
    FOLDER(0, R.drawable.file_folder, false),

    // images
    ICO(1, R.drawable.file_type_raw, false),
    KOALA(1, R.drawable.file_type_raw, false),
    LBM(1, R.drawable.file_type_raw, false),
    IFF(1, R.drawable.file_type_raw, false),
    PBM(1, R.drawable.file_type_raw, false),
    PCD(1, R.drawable.file_type_raw, false),
    PCX(1, R.drawable.file_type_raw, false),
    PGM(1, R.drawable.file_type_raw, false),
    PPM(1, R.drawable.file_type_raw, false),
    RAS(1, R.drawable.file_type_raw, false),
    TGA(1, R.drawable.file_type_raw, false),
    TIFF(1, R.drawable.file_type_raw, false),
    WBMP(1, R.drawable.file_type_raw, false),
    XBM(1, R.drawable.file_type_raw, false),
    XPM(1, R.drawable.file_type_raw, false),
    DDS(1, R.drawable.file_type_raw, false),
    HDR(1, R.drawable.file_type_raw, false),
    FAXG3(1, R.drawable.file_type_raw, false),
    SGI(1, R.drawable.file_type_raw, false),
    EXR(1, R.drawable.file_type_raw, false),
    J2K(1, R.drawable.file_type_raw, false),
    JP2(1, R.drawable.file_type_raw, false),
    PFM(1, R.drawable.file_type_raw, false),
    CRW(1, R.drawable.file_type_raw, false),
    PSD(1, R.drawable.file_type_raw, false),
    CUT(1, R.drawable.file_type_raw, false),
    PIC(1, R.drawable.file_type_raw, false),

    // databases grouped as "Documents" category
    SQLITE(8, R.drawable.file_type_text, "db", false),
    
    // exclusive types/databases
    
    CONTACTS_DB(8, R.drawable.file_type_text, "db", false),
    MESSAGES_DB(8, R.drawable.file_type_text, "db", false),
    VIBER_MESSAGES_DB(8, R.drawable.file_type_text, "db", false),
    WHATSAPP_MESSAGES(8, R.drawable.file_type_text, "db", false),
    CALL_LOGS_DB(8, R.drawable.file_type_text, "db", false);

    // =======================================================
    
    public final int category;

    public final int thumbResId;

    /**
     * Null means getExtension derives the extension from the constant name.
     */
    private final String extension;

    public final boolean visibleInChooser;
    
    /**
     * 0 means no string resource, and getChooserName then falls back to the constant name.
     */
    private final int chooserStringResId;
    
    FileType(final int category, final int thumbResId, final String extension, final boolean visibleInChooser, final int chooserStringResId)
    {
        this.category = category;
        this.thumbResId = thumbResId;
        this.extension = extension;
        this.visibleInChooser = visibleInChooser;
        this.chooserStringResId = chooserStringResId;
    }

    /**
     * Delegating constructors: the three-argument form passes a null extension, and this one
     * passes a 0 chooser string resource.
     */
    FileType(final int category, final int thumbResId, final String extension, final boolean visibleInChooser)
    {
        this(category, thumbResId, extension, visibleInChooser, 0);
    }

    FileType(final int category, final int thumbResId, final boolean visibleInChooser)
    {
        this(category, thumbResId, null, visibleInChooser);
    }

    // =======================================================

    public static FileType fromInt(final int anOrdinal)
    {
        // Linear scan over values(); a negative or too large ordinal returns RAW, so fromInt(-1)
        // gives RAW.
        for (final FileType t : FileType.values())
            if (t.ordinal() == anOrdinal)
                return t;
        
        return RAW;
    }

    /**
     * Constants are tried in declaration order and the first suffix match wins. Upper-casing uses
     * Locale.ROOT, so "zip" gives ZIP in every locale. A name with no known suffix gives RAW.
     */
    public static FileType fromFileName(final String filename)
    {
        if (filename == null)
            return RAW;

        // Matching uses the constant name rather than getExtension, with the dot included, so
        // "photo.jpg" gives JPG but a bare "jpg" gives RAW.
        final String filenameUC = filename.toUpperCase(Locale.ROOT);
        for (final FileType e : FileType.values())
            if (filenameUC.endsWith("." + e.name()))
                return e == FileType.FOLDER ? RAW : e;

        return RAW;
    }

    /**
     * isDirectory is false for a missing path, so such a path is typed by its name alone.
     */
    public static FileType fromFile(final File file)
    {
        if (file == null) return FileType.RAW;
        if (file.isDirectory()) return FileType.FOLDER;
        return fromFileName(file.getName());
    }

    // =======================================================
    
    public final String getExtension()
    {
        // Lower-cased with Locale.ROOT: JPG gives "jpg", MP4A gives "m4a", CALL_LOGS_DB gives
        // "db".
        return extension == null ? name().toLowerCase(Locale.ROOT) : extension;
    }

    public CharSequence getChooserName()
    {
        // Reads the string from the app context only when a resource id was given.
        return chooserStringResId != 0 ? AppContextHolder.context.getString(chooserStringResId) : name();
    }
    
    /**
     * A null array means no filter and matches every type; an empty array matches none.
     */
    public boolean matchesTypeOrdinals(final int[] ordinals)
    {
        if (ordinals == null) return true;

        for (final int ordinal : ordinals)
            if (ordinal == ordinal())
                return true;

        return false;
    }
    
    // =======================================================

    public static final class FileTypeTabs
    {
        // tab values: 1 images, 2 audio, 4 video, 8 documents, 16 archives, 32 books
        public static final int getTabTitleRes(final int tabValue)
        {
            // Any value not listed, such as 0 or a combined mask like 3, gives the All tab title.
            switch (tabValue)
            {
                default:
                    return R.string.tab_all;

                case 2:
                    return R.string.tab_audio;

                case 1:
                    return R.string.tab_images;

                case 32:
                    return R.string.tab_books;

                case 16:
                    return R.string.tab_archives;

                case 4:
                    return R.string.tab_video;

                case 8:
                    return R.string.tab_documents;
            }
        }

        /**
         * Archives (16) and documents (8) share the name "DOCUMENTS", and any other value gives
         * "NONE".
         */
        public static String getTabName(final int tabValue)
        {
            switch (tabValue)
            {
                default:
                    return "NONE";

                case 2:
                    return "AUDIO";

                case 1:
                    return "IMAGES";

                case 32:
                    return "BOOKS";

                case 16:
                case 8:
                    return "DOCUMENTS";

                case 4:
                    return "VIDEO";
            }
        }
    }

    // =======================================================

    public enum MetadataTag
    {
        /**
         * Tags without arguments take the no-argument constructor, so they have no range and are
         * searchable. WIDTH, HEIGHT and the INT_MP3_ tags are neither, while DURATION, DIMENSIONS
         * and AUTHOR are both. MetadataMap parcels a tag as its ordinal.
         */
        UNKNOWN, DATE_CREATED, CAMERA, SOFTWARE, ARTIST, COPYRIGHT, LENS, LENS_MODEL, CAMERA_OWNER, ALBUM, TITLE, VERSION, LAYER, BITRATE, DURATION(
            true, true), DATE, TIME, WIDTH(false, false), HEIGHT(false, false),

        DIMENSIONS(true, true),

        INT_MP3_COVER_OFFSET(false, false), INT_MP3_COVER_SIZE(false, false), INT_MP3_COVER_SYNC(false, false), 
        INT_MP3_COVER_OBSOLETE(false, false),
        
        AUTHOR(true, true);

        public final boolean hasRange;
        
        public final boolean isSearchable;
        
        MetadataTag(final boolean hasRange, final boolean isSearchable)
        {
            this.hasRange = hasRange;
            this.isSearchable = isSearchable;
        }
        
        MetadataTag()
        {
            this(false, true);
        }
        
        /**
         * Same scan as FileType.fromInt, but an unknown ordinal gives UNKNOWN.
         */
        public static MetadataTag fromOrdinal(final int ordinal)
        {
            for (final MetadataTag tag : values())
                if (tag.ordinal() == ordinal)
                    return tag;
            
            return UNKNOWN;
        }
    }
}
