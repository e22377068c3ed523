/*
 * Filters a file chooser to folders and to files of one extension, compared without regard to
 * case.
 */
package seltevo.billing.module.common;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Folders and files of one extension.
 */
public class BGFileFilter extends FileFilter
{
    private final String ext;
    private final String description;

    public BGFileFilter(String ext, String description)
    {
        this.ext = ext;
        this.description = description;
    }

    @Override
    public boolean accept(File f)
    {
        // Folders always pass so that the chooser can move through them; ext is given without its
        // dot, so "xml" matches "REPORT.XML".
        return f.isDirectory() || f.getName().toLowerCase().endsWith("." + ext.toLowerCase());
    }

    @Override
    public String getDescription()
    {
        return description;
    }
}
