/*
 * Declares the file types an analyzer class handles. Runtime retention lets the annotation be read
 * by reflection, and it can only annotate types.
 */
package fennevio.apps.undelete.storage.deep.analyzers.annotations;

import fennevio.apps.undelete.storage.FileType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The file types an analyzer finds. FileAnalyzer adds up the types of its class and of each
 * superclass.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ProvidesTypes
{
    FileType[] value();
}
