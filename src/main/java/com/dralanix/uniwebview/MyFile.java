/*
 * Static file helpers for the cache. They create directories, read whole files into memory, write
 * data through a temporary file, maintain a line-based text file (append, rewrite, read), and
 * delete files or directory trees. IO errors are printed rather than thrown, so callers see
 * failure only as a false or null return, or not at all for the void helpers.
 */
package com.dralanix.uniwebview;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MyFile {

    /**
     * mkdirs also creates missing parent directories. Its result is not checked.
     */
    public static void MakeSureDir(String strDir) {
        File dir = new File(strDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }
    public static boolean IsFileExist(String strPath) {
        return new File(strPath).exists();
    }

    /**
     * Writes to path plus "_tmp" and then renames onto path, so a finished file appears at the
     * final name in one step. Returns true only when the rename succeeds, and false on an IO
     * error.
     */
    public static boolean WriteFile(String path, ByteArrayOutputStream outputStream) {
        //先写临时文件，再rename
        File file = new File(path + "_tmp");
        try {
            if (file.exists()){
                file.delete();
            }
            // If this fails, the FileOutputStream below still tries to create the file.
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try (FileOutputStream fos = new FileOutputStream(file)) {
            outputStream.writeTo(fos);

            return file.renameTo(new File(path));

        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the whole file as an in-memory stream, or null if the file cannot be opened or read.
     */
    public static ByteArrayOutputStream getFileStream(String filePath) {
        ByteArrayOutputStream outputStream = null;

        File file = new File(filePath);
        try (FileInputStream fis = new FileInputStream(file)) {
            outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int bytesRead;

            // 逐块读取文件内容并写入到 byte 数组输出流中
            while ((bytesRead = fis.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
            outputStream = null;
        }

        return outputStream;
    }

    /**
     * Opens in append mode and adds a trailing newline, so each call adds exactly one line.
     */
    public static void AddLine(String fileName, String line) {
        try {
            try (FileWriter fw = new FileWriter(fileName, true)) {
                fw.append(line);
                fw.append("\n");
                fw.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Truncates the file and writes one list element per line.
     */
    public static void WriteAllLines(String fileName, List<String> list) {
        try {
            try (FileWriter fw = new FileWriter(fileName, false)) {
                int count = list.size();
                for (int i = 0; i < count; i ++) {
                    fw.append(list.get(i));
                    fw.append("\n");
                }

                fw.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Skips empty lines. A missing file is printed and gives an empty list rather than null.
     */
    public static List<String> ReadAllLines(String fileName) {
        List<String> lines = new ArrayList<String>();
        try (BufferedReader reader = new BufferedReader(new FileReader(fileName))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.isEmpty()) {
                    lines.add(line);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return lines;
    }

    /**
     * Returns true whenever the file existed, regardless of whether delete succeeded.
     */
    public static boolean Del(String path) {
        File file = new File(path);

        if (file.exists()) {
            file.delete();
            return true;
        }
        return false;
    }


    public static void DelDir(String path) {
        try {
            File file = new File(path);
            if (file.exists()) {
                _deleteDirectory(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes children depth first, because File.delete cannot remove a non-empty directory, and
     * then deletes dir itself. A plain file passed in is simply deleted.
     */
    private static void _deleteDirectory(File dir) {
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        // 递归删除子文件夹
                        _deleteDirectory(file);
                    } else {
                        // 删除文件
                        file.delete();
                    }
                }
            }
        }
        // 删除文件夹本身
        dir.delete();
    }

}
