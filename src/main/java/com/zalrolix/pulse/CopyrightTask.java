/*
 * Implements an Ant task that puts an expanded text in front of every file matched under the
 * source directory. For each file, it writes the text to a sibling ".tmp" file, appends the
 * original contents, then renames the temp file over the original. Ant sets the src and value
 * attributes before calling execute.
 */
package com.zalrolix.pulse;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.LinkedList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.taskdefs.MatchingTask;
import org.apache.tools.ant.util.FileUtils;

public class CopyrightTask extends MatchingTask
{
    private File srcDir;
    private String value;
    private FileUtils fileUtils = FileUtils.newFileUtils();


    public void setSrc(File src)
    {
        this.srcDir = src;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public void execute() throws BuildException
    {
        // The include and exclude patterns inherited from MatchingTask pick the files, as paths
        // relative to srcDir.
        DirectoryScanner ds = super.getDirectoryScanner(srcDir);
        String[] files = ds.getIncludedFiles();

        List<File> filelist = scanDir(srcDir, files);
        FileWriter fw = null;
        FileReader fr = null;

        try
        {
            for (File file : filelist)
            {
                File tmpfile = new File(file.getCanonicalPath() + ".tmp");
                fw = new FileWriter(tmpfile);
                // Property references in value are expanded against the project again for each
                // file.
                String copyrightStatement = getProject().replaceProperties(value);
                fw.write(copyrightStatement);

                fr = new FileReader(file);

                joinReaderToWriter(fr, fw);

                // Closing the writer before the rename makes sure the temp file is fully flushed.
                fw.close();
                fr.close();

                fileUtils.rename(tmpfile, file);
            }
        }
        catch (IOException e)
        {
            // Files already rewritten keep their new header.
            throw new BuildException(e);
        }
        finally
        {
            // This closes any streams left open when an exception interrupts the loop.
            FileUtils.close(fw);
            FileUtils.close(fr);
        }
    }

    /**
     * Copies characters until end of stream, and leaves both streams open for the caller.
     */
    public static void joinReaderToWriter(final Reader reader, final Writer writer) throws IOException
    {
        char[] buffer = new char[1024];
        int n;
        while ((n = reader.read(buffer)) > 0)
        {
            writer.write(buffer, 0, n);
        }
    }

    /**
     * Resolves the given file names against a base directory.
     *
     * @return the list of resolved files.
     */
    private List<File> scanDir(File from, String[] files)
    {
        List<File> filelist = new LinkedList<File>();

        for (String filename : files)
        {
            File srcFile = new File(from, filename);
            filelist.add(srcFile);
        }
        return filelist;
    }


}
