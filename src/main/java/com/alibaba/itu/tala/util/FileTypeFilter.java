/*
 * Decides from a bare suffix whether a file is skipped, matching it against a fixed set of binary,
 * archive and document extensions.
 */
package com.alibaba.itu.tala.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * 文件类型过滤：svn历史中不关心的文件类型（二进制文件）
 */
public class FileTypeFilter {

    /**
     * Entries must stay lowercase, since lookups are lowercased before the contains check.
     */
    private static final Set<String> FILTERED_TYPES = new HashSet<String>(Arrays.asList(
            // 图片
            "gif", "jpg", "jpeg", "png", "bmp", "ico", "tif", "tiff", "psd", "swf", "fla",
            // 压缩包
            "zip", "rar", "7z", "gz", "tgz", "bz2", "tar",
            // java编译结果
            "class", "jar", "war", "ear",
            // 可执行文件、库
            "exe", "dll", "so", "lib", "o", "obj", "bin", "pyc",
            // office文档
            "doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf", "vsd", "mpp",
            // 音视频、字体
            "mp3", "wav", "avi", "mp4", "flv", "wmv", "ttf", "eot", "woff"));

    private FileTypeFilter() {
    }

    /**
     * @param suffix 文件后缀，不带点
     * @return true表示过滤掉：没有后缀或者是二进制类型，不区分大小写
     */
    public static boolean filter(String suffix) {
        // A file with no suffix, or a blank one, counts as filtered.
        if (StringUtil.isEmpty(suffix)) {
            return true;
        }
        // Trimming and English-locale lowercasing make " JPG " match "jpg" whatever the default
        // locale is.
        return FILTERED_TYPES.contains(suffix.trim().toLowerCase(Locale.ENGLISH));
    }
}
