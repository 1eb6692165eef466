/*
 * Small file helpers for writing and reading text, counting and trimming lines, reading from the
 * end of a file, parsing JSON, listing and deleting. Each helper takes either a path as given or a
 * name resolved under mContextFilesDir; the "Context" variants only build File(mContextFilesDir,
 * name) and delegate to the plain ones. Failures are caught and printed or logged with XLog, and
 * the caller gets an empty string, empty list, zero, null or false instead of an exception. Tail
 * reads use commons-io ReversedLinesFileReader with UTF-8, while writes and forward reads use
 * FileWriter and FileReader with the platform default charset.
 */
package com.cytador.kkbms.assistant.util

import com.elvishew.xlog.XLog
import com.google.gson.Gson
import com.cytador.kkbms.assistant.mContextFilesDir
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.nio.charset.StandardCharsets
import org.apache.commons.io.input.ReversedLinesFileReader

/**
 * Stateless holder; every member lives in the companion object, so callers use
 * FsUtil.writeTxt(...) and so on without an instance.
 */
class FsUtil {
    companion object {
        fun writeTxt(file: File, content: String, append: Boolean = false){
            try {
                // Missing parent directories are created first, so writing to a new nested path
                // succeeds; the result of mkdirs is not checked, and a failure shows up as an
                // exception from FileWriter instead.
                file.parentFile?.mkdirs()
                FileWriter(file,append).use { fileWriter ->
                    fileWriter.write(content)
                    fileWriter.flush()
                }
            } catch (e: Exception) {
                // Write errors are only printed, so callers cannot tell whether the content
                // reached the file.
                e.printStackTrace()
            }
        }
        fun writeTxt(fileName: String, content: String, append: Boolean = false){
            try {
                val file = File(fileName)
                file.parentFile?.mkdirs()
                FileWriter(file,append).use { fileWriter ->
                    fileWriter.write(content)
                    fileWriter.flush()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        /**
         * A two-argument call picks this overload over the one with a default parameter, and it
         * always overwrites (append = false).
         */
        fun writeTxt(fileName: String, content: String) {
            writeTxt(fileName, content,false)
        }
        fun writeContextTxt(fileName: String, content: String, append: Boolean = false) {
            try {
                // fileName may contain subfolders, such as "logs/a.txt", and their directories are
                // created by the next line.
                val file = File(mContextFilesDir, fileName)
                file.parentFile?.mkdirs()
                FileWriter(file,append).use { fileWriter ->
                    fileWriter.write(content)
                    fileWriter.flush()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        fun writeContextTxt(fileName: String, content: String) {
            writeContextTxt(fileName, content, false)
        }

        /**
         * Counts lines by reading them forward, so "a\nb\n" and "a\nb" both give 2 and an empty
         * file gives 0; a missing path or a directory also gives 0, and a read error returns
         * however many lines were counted before it.
         */
        fun getContextLineCount(file: File): Int {
            var lineCount = 0
            try {
                if(!file.exists()){
                    return lineCount
                }
                if(!file.isFile){
                    return lineCount
                }
                BufferedReader(FileReader(file)).use { reader ->
                    while (reader.readLine() != null) {
                        lineCount++
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return lineCount
        }
        fun getContextLineCount(fileName: String): Int {
            return getContextLineCount(File(mContextFilesDir, fileName))
        }
        fun getLineCount(filePath: String): Int {
            return getContextLineCount(File(filePath))
        }


        /**
         * Keeps only the last maxLines lines by copying them to a temp file and swapping it in.
         */
        fun trimFileToMaxLines(file: File, maxLines: Int) {
            try{
                // The temp file sits beside the original, as temp_<name>, so the later renameTo
                // stays within one directory.
                val tempFile = File(file.parent, "temp_${file.name}")
                if(!file.exists()){
                    return
                }
                if(!file.isFile){
                    return
                }

                val linesToSkip = getContextLineCount(file) - maxLines
                BufferedReader(FileReader(file)).use { reader ->
                    BufferedWriter(FileWriter(tempFile)).use { writer ->
                        var line: String?
                        var linesRead = 0

                        while (reader.readLine().also { line = it } != null) {
                            if (linesRead >= linesToSkip) {
                                writer.write(line)
                                // Each kept line is written with the platform line separator, so
                                // the rewritten file always ends with a separator even if the
                                // original did not.
                                writer.newLine()
                            }
                            linesRead++
                        }
                    }
                }

                // Delete the original file and rename the temporary file to the original file
                if (file.delete()) {
                    // Only after the original is gone is the temp file renamed; if delete fails,
                    // the original stays untouched and the temp copy is left behind. The renameTo
                    // result is not checked.
                    tempFile.renameTo(file)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        fun trimFileToMaxLines(file: String, maxLines: Int) {
            trimFileToMaxLines(File(file), maxLines)
        }
        fun trimContextFileToMaxLines(fileName: String, maxLines: Int) {
            trimFileToMaxLines(File(mContextFilesDir, fileName), maxLines)
        }

        /**
         * A missing file throws FileNotFoundException, which is an IOException, so this returns ""
         * for it as well as for an empty file.
         */
        fun readText(fileName: String): String {
            val stringBuilder = StringBuilder()
            try {
                FileReader(fileName).use { fileReader ->
                    val buffer = CharArray(1024)
                    var bytesRead: Int
                    // The variable counts chars, not bytes; read returns -1 at the end, and each
                    // chunk of up to 1024 chars is appended in order.
                    while (fileReader.read(buffer).also { bytesRead = it } != -1) {
                        stringBuilder.append(buffer, 0, bytesRead)
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return stringBuilder.toString()
        }

        /**
         * Reads lines from the end of the file until [callBack] returns false
         * or [maxLines] lines have been collected.
         */
        fun readLastLines(file: File,maxLines: Int,callBack: (lastLine: String, lines: List<String>) -> Boolean):List<String> {
            val lines = mutableListOf<String>()
            try {
                if(!file.exists()){
                    return lines
                }
                if(!file.isFile){
                    return lines
                }
                // The 4096 buffer size and UTF-8 charset are fixed here and match the other tail
                // readers below.
                ReversedLinesFileReader
                    .builder()
                    .setPath(file.path)
                    .setBufferSize(4096)
                    .setCharset(StandardCharsets.UTF_8)
                    .get().use { reader ->
                    reader.forEach { line ->
                        lines.add(line)
                        // Closing the reader is how the loop is stopped. Because the size is
                        // checked only after adding, maxLines of 0 or less still yields one line,
                        // and a false from the callback keeps the line that caused it.
                        if(!callBack(line,lines)) {
                            reader.close()
                        } else if (lines.size >= maxLines) {
                            reader.close()
                        }
                    }
                }

            }catch (e:Exception){
                // Any error is logged with the path, and the lines gathered before it are still
                // returned.
                XLog.e("readLastLines -> <${file.path}>",e)
            }
            return lines
        }
        /**
         * Same as the callback version, but stops only on maxLines, for example maxLines = 2 on
         * "a\nb\nc" gives ["c", "b"].
         */
        fun readLastLines(file: File,maxLines: Int):List<String> {
            val lines = mutableListOf<String>()
            try {
                if(!file.exists()){
                    return lines
                }
                if(!file.isFile){
                    return lines
                }
                ReversedLinesFileReader
                    .builder()
                    .setPath(file.path)
                    .setBufferSize(4096)
                    .setCharset(StandardCharsets.UTF_8)
                    .get().use { reader ->
                        reader.forEach { line ->
                            lines.add(line)
                            if (lines.size >= maxLines) {
                                reader.close()
                            }
                        }
                    }
            }catch (e:Exception){
                XLog.e("readLastLines -> %s",e)
            }
            return lines
        }

        fun readLastLines(
            fileName: String,
            maxLines: Int,
            callBack: (lastLine: String, lines: List<String>) -> Boolean,
        ): List<String> {
            return readLastLines(File(fileName),maxLines, callBack)
        }
        fun readContextLastLines(
            fileName: String,
            maxLines: Int,
            callBack: (lastLine: String, lines: List<String>) -> Boolean,
        ): List<String> {
            return readLastLines(File(mContextFilesDir,fileName),maxLines, callBack)
        }
        /**
         * Two-argument calls on a path string land here, with no callback.
         */
        fun readLastLines(
            fileName: String,
            maxLines: Int,
        ): List<String> {
            return readLastLines(File(fileName),maxLines)
        }
        fun readContextLastLines(
            fileName: String,
            maxLines: Int,
        ): List<String> {
            return readLastLines(File(mContextFilesDir,fileName),maxLines)
        }

        /**
         * Returns the last line of the file. With [skipEmpty], blank lines are skipped,
         * looking at no more than [maxTestLines] lines from the end.
         */
        fun readLast(fileName: File,skipEmpty: Boolean = false, maxTestLines: Int = 3):String? {
            var lines: String? = null
            // Counts lines examined from the end, compared against maxTestLines.
            var next = 0
            try {
                if(!fileName.exists()){
                    return lines
                }
                if(!fileName.isFile){
                    return lines
                }

                ReversedLinesFileReader
                    .builder()
                    .setPath(fileName.path)
                    .setBufferSize(4096)
                    .setCharset(StandardCharsets.UTF_8)
                    .get().use { reader ->
                        reader.forEach { line ->
                            next++
                            if(!skipEmpty){
                                // Without skipEmpty, the very last line is taken even if it is
                                // blank. The checks below still run for it, but they can only
                                // assign the same line again.
                                lines = line
                                reader.close()
                            }
                            if(line.isNotEmpty()){
                                // The pattern matches strings made only of whitespace, so a line
                                // is accepted only if it has at least one other character. If the
                                // last three lines from the end are "  ", "" and "x", the default
                                // maxTestLines of 3 returns "x", while maxTestLines = 2 returns
                                // null.
                                if (!Regex("^([\\s\\n\\r]+)?\$").containsMatchIn(line)) {
                                    lines = line
                                    reader.close()
                                }
                            }
                            if (next >= maxTestLines) {
                                reader.close()
                            }
                        }
                }
            }catch (e:Exception){
                XLog.e("readLast -> %s",e)
            }
            return lines
        }

        fun readContextLast(fileName: String,skipEmpty: Boolean = false, maxTestLines: Int = 3):String? {
            return readLast(File(mContextFilesDir,fileName),skipEmpty, maxTestLines)
        }
        fun readLast(fileName: String,skipEmpty: Boolean = false, maxTestLines: Int = 3):String? {
            return readLast(File(fileName),skipEmpty, maxTestLines)
        }

        /**
         * Parses each line, from the end, as one JSON object of classT and returns up to maxLines
         * objects, newest first.
         */
        fun <T> readLastFromJson(file: File,maxLines: Int,classT: Class<T>):List<T> {
            val lines = mutableListOf<T>()
            try {
                if(!file.exists()){
                    return lines
                }
                if(!file.isFile){
                    return lines
                }
                ReversedLinesFileReader
                    .builder()
                    .setPath(file.path)
                    .setBufferSize(4096)
                    .setCharset(StandardCharsets.UTF_8)
                    .get().use { reader ->
                        var line = reader.readLine()
                        // The loop stops on the size check rather than by closing the reader.
                        // Lines that fail to parse are logged and skipped and do not count toward
                        // maxLines, so more than maxLines lines may be read.
                        while (line != null && lines.size < maxLines) {
                            try {
                                // A new Gson is built for every line.
                                val json : T = Gson().fromJson(line, classT)
                                lines.add(json)
                            }catch (e:Exception){
                                XLog.e("readLastFromJson -> %s",e)
                            }
                            line = reader.readLine()
                        }
                    }
            }catch (e:Exception){
                XLog.e("readLastFromJson -> %s",e)
            }
            return lines
        }


        /**
         * reified lets classT default to T, so callers may write readLastFromJson<Foo>(path, 10).
         */
        inline fun <reified T> readLastFromJson(file: String,maxLines: Int,classT: Class<T> = T::class.java):List<T> {
            return readLastFromJson(File(file),maxLines,classT)
        }
        inline fun <reified T> readJson(fileName: String,classT: Class<T>):T? {
            // readText already turns a missing or unreadable file into "". runCatching turns any
            // parse error into null, so callers only ever see a value or null.
            val text = readText(fileName)
            return kotlin.runCatching {  Gson().fromJson(text, classT) }.getOrNull()
        }
        /**
         * Reads through readContextText, which returns "" for a missing path or a directory, and
         * Gson parse errors again become null.
         */
        inline fun <reified T> readContextJson(fileName: String,classT: Class<T> = T::class.java):T? {
            val text = readContextText(fileName)
            return kotlin.runCatching { Gson().fromJson(text, classT) }.getOrNull()
        }
        inline fun <reified T> readContextLastFromJson(file: String,maxLines: Int,classT: Class<T>):List<T> {
            return readLastFromJson(File(mContextFilesDir,file),maxLines,classT)
        }

        fun readContextText(fileName: String): String {
            val stringBuilder = StringBuilder()
            try {
                // Unlike readText, this checks existence and type first and returns "" early.
                val file = File(mContextFilesDir,fileName)
                if(!file.exists()){
                    return ""
                }
                if(!file.isFile){
                    return ""
                }
                FileReader(file).use { fileReader ->
                    val buffer = CharArray(1024)
                    var bytesRead: Int
                    while (fileReader.read(buffer).also { bytesRead = it } != -1) {
                        stringBuilder.append(buffer, 0, bytesRead)
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return stringBuilder.toString()
        }
        fun existsContext(fileName: String):Boolean{
            try {
                val file = File(mContextFilesDir,fileName)
                // Returns true for directories as well as files.
                return file.exists()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return false
        }
        fun exists(fileName: String):Boolean{
            try {
                val file = File(fileName)
                return file.exists()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return false
        }
        /**
         * A plain file, a missing path, or a directory that cannot be listed all give an empty
         * list. Entries come in whatever order File.listFiles returns, and subdirectories are
         * included but not entered.
         */
        fun listFiles(file: File):List<File> {
            val lines = mutableListOf<File>()
            try {
                if(file.isFile){
                    return lines
                } else if(file.isDirectory){
                    val files = file.listFiles()
                    if(null != files){
                        if(files.isNotEmpty()) {
                            for (file in files) {
                                lines.add(file)
                            }
                        }
                    }
                }
            }catch (e:Exception){
            }
            return lines
        }
        fun listFiles(fileName: String):List<File> {
            return listFiles(File(fileName))
        }
        fun listFilesContext(fileName: String):List<File> {
            val file = File(mContextFilesDir,fileName)
            return listFiles(file)
        }
        /**
         * Returns only the entry names under the context path, without their parent directories,
         * in the order listFilesContext returns them.
         */
        fun keysFilesContext(fileName: String):List<String> {
            val keys = mutableListOf<String>()
            val files = listFilesContext(fileName)
            for (file in files){
                val name = file.name
                keys.add(name)
            }
            return keys
        }
        fun keysFiles(fileName: String):List<String> {
            val keys = mutableListOf<String>()
            val files = listFiles(fileName)
            for (file in files){
                val name = file.name
                keys.add(name)
            }
            return keys
        }
        fun deleteFileOrDirContext(fileName: String):Boolean{
            return deleteFileOrDir(File(mContextFilesDir,fileName))
        }
        fun deleteFileOrDir(fileName: String):Boolean{
            return deleteFileOrDir(File(fileName))
        }
        /**
         * Deletes depth first: each child, recursively, before the directory itself. A child that
         * cannot be removed is not reported on its own, but it leaves its parent non-empty, so the
         * final delete fails and this returns false. A path that does not exist returns false.
         */
        fun deleteFileOrDir(file: File):Boolean{
            try {
                if(file.isFile){
                    file.delete()
                    // Success is judged by whether the file still exists, not by the return value
                    // of delete.
                    return !file.exists()
                } else if(file.isDirectory){
                    val files = file.listFiles()
                    if(null != files){
                        if(files.isNotEmpty()) {
                            for (child in files) {
                                deleteFileOrDir(child)
                            }

                            file.delete()

                            return !file.exists()
                        }
                        else {
                            // An empty directory can be removed directly, without recursing.
                            file.delete()
                            return !file.exists()
                        }
                    }
                }
            }catch (e:Exception){
            }
            // Reached for a missing path, an unlistable directory, or any caught exception, which
            // is swallowed silently.
            return false
        }
    }
}
