/*
 * Checks that createFile makes a regular file both when its parent folders do not yet exist and
 * when the path has no parent at all. The second case writes to the working directory and deletes
 * the file afterwards.
 */
package core.util;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import static org.junit.Assert.*;

public class FileUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void createFileMakesTheFileAndItsMissingFolders() {
        File file = new File(folder.getRoot(), "a/b/name.txt");
        FileUtil.createFile(file);
        assertTrue(file.isFile());
    }

    @Test
    public void createFileWithABareNameMakesAFile() {
        File file = new File("file-util-test.txt");
        try {
            FileUtil.createFile(file);
            assertTrue(file.isFile());
        } finally {
            file.delete();
        }
    }
}
