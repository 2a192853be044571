package com.zalrolix.pulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CopyrightTaskTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void exampleBuildWritesStatementAheadOfSelectedFiles() throws IOException
    {
        File one = write("One.java", "class One {}\n");
        File two = write("sub/Two.java", "class Two {}\n");
        File notes = write("notes.txt", "notes\n");
        // A stale One.java.tmp is written first, so the final assertion shows that the run removes
        // it.
        write("One.java.tmp", "stale\n");

        Project project = new Project();
        project.init();
        project.setUserProperty("dir", tmp.getRoot().getPath());
        project.setUserProperty("year", "1999");
        // The statement holds ${year}, and the expected output shows it written as 1999.
        project.setUserProperty("statement", "// (c) ${year}\n");
        ProjectHelper.configureProject(project, new File("example/build.xml"));
        project.executeTarget("copyright");

        assertEquals("// (c) 1999\nclass One {}\n", read(one));
        assertEquals("// (c) 1999\nclass Two {}\n", read(two));
        assertEquals("notes\n", read(notes));
        assertFalse(new File(one.getPath() + ".tmp").exists());
    }

    @Test
    public void missingOrNonexistentSrcFails()
    {
        for (File src : new File[] {null, new File(tmp.getRoot(), "absent")})
        {
            CopyrightTask task = new CopyrightTask();
            task.setProject(new Project());
            task.setSrc(src);
            assertThrows(BuildException.class, task::execute);
        }
    }

    @Test
    public void joinReaderToWriterCopiesAllAndClosesNeither() throws IOException
    {
        StringBuilder text = new StringBuilder();
        // This builds 3000 characters cycling from a to z; for example, index 27 gives 27 % 26 =
        // 1, which is 'b'.
        for (int i = 0; i < 3000; i++)
        {
            text.append((char) ('a' + i % 26));
        }
        StringReader reader = new StringReader(text.toString());
        StringWriter out = new StringWriter();
        Writer writer = new BufferedWriter(out);

        CopyrightTask.joinReaderToWriter(reader, writer);
        // This write and flush would throw IOException on a closed BufferedWriter, so passing here
        // shows the writer stayed open.
        writer.write('!');
        writer.flush();

        // A closed StringReader throws on read, so getting -1 shows the reader is still open and
        // fully consumed.
        assertEquals(-1, reader.read());
        assertEquals(text + "!", out.toString());
    }

    private File write(String name, String contents) throws IOException
    {
        File file = new File(tmp.getRoot(), name);
        // For top-level names the parent is the root itself; for sub/Two.java this creates sub
        // first.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), contents.getBytes());
        return file;
    }

    private String read(File file) throws IOException
    {
        return new String(Files.readAllBytes(file.toPath()));
    }
}
