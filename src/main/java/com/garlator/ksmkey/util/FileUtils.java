/*
 * Removes a directory tree depth-first: files go through deleteFile, subdirectories through a
 * recursive deleteDirectory, and the directory itself is removed last, with the first failure
 * stopping the walk and returning false.
 */
package com.garlator.ksmkey.util;

import java.io.File;

public class FileUtils {
    /**
     * 删除目录及目录下的文件
     *
     * @param dir 要删除的目录的文件路径
     * @return 目录删除成功返回true,否则返回false
     */
    public static boolean deleteDirectory(String dir) {
        // 如果dir不以文件分隔符结尾，自动添加文件分隔符
        if (!dir.endsWith(File.separator))
            dir = dir + File.separator;
        File dirFile = new File(dir);
        // 如果dir对应的文件不存在，或者不是一个目录，则退出
        if ((!dirFile.exists()) || (!dirFile.isDirectory())) {
            return false;
        }
        boolean flag = true;
        // 删除文件夹下的所有文件(包括子目录)
        File[] files = dirFile.listFiles();
        for (int i = 0; i < files.length; i++) {
            // 删除子文件
            if (files[i].isFile()) {
                flag = deleteFile(files[i].getAbsolutePath());
                if (!flag)
                    break;
            }
            // 删除子目录
            else {
                flag = deleteDirectory(files[i].getAbsolutePath());
                if (!flag)
                    break;
            }
        }

        // After a failed child deletion the directory is left in place, since it still holds
        // entries; items already removed stay removed.
        if (!flag)
            return false;

        // 删除当前目录
        if (dirFile.delete()) {
            return true;
        } else {
            return false;
        }
    }



    public static boolean deleteFile(String filePath) {
        File file = new File(filePath);
        // Returns false for directories and missing paths, which is why deleteDirectory sends
        // directories down its own branch.
        if (file.isFile() && file.exists()) {
            return file.delete();
        }
        return false;
    }
}
