package ds.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.Checksum;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Класс для работы с ZIP-архивами
 */
public class ZipUtils
{
    /**
     * Создать ZIP-архив с одним файлом внутри, где путь к файлу - путь к создаваемому ZIP-архиву, в котором расширение .zip отрезается 
     * @param file Путь
     * @param data Данные файла для сохранения в архив
     * @throws IOException
     * @throws ZipException 
     */
    public static void makeZip(Path file, byte[] data) throws IOException, ZipException
    {   
        // A timestamp of 0 means no creation time is stored.
        makeZip(file, data, 0);
    }
    
    /**
     * Создать ZIP-архив с одним файлом внутри, где путь к файлу - путь к создаваемому ZIP-архиву, в котором расширение .zip отрезается   
     * @param file Путь
     * @param data Данные файла для сохранения в архив
     * @param timestamp Таймштамп
     * @throws IOException
     * @throws ZipException 
     */
    public static void makeZip(Path file, byte[] data, long timestamp) throws IOException, ZipException
    {   
        String name = file.getFileName().toString();
        
        // The check ignores case, so "data.json.ZIP" gives the entry name "data.json". The 4 is
        // the length of ".zip".
        if (name.toLowerCase().endsWith(".zip"))
        {
            name = name.substring(0, name.length() - 4);
        }
        
        // Opened with default options, so an existing file is truncated and overwritten.
        try (OutputStream out = Files.newOutputStream(file))
        {
            makeZip(out, name, data, timestamp);
        }
    }
    
    /**
     * Создать ZIP-архив с одним файлом внутри   
     * @param filename Имя файла в ZIP архиве
     * @param data Данные файла для сохранения в архив
     * @throws IOException
     * @throws ZipException 
     */
    public static byte[] makeZip(String filename, byte[] data) throws IOException, ZipException
    {   
        // The 1 MB value is only the initial capacity; the buffer grows for larger archives.
        ByteArrayOutputStream out = new ByteArrayOutputStream(1048576); // 1 MB
        makeZip(out, filename, data, 0);
        return out.toByteArray();
    }
    
    /**
     * Создать ZIP-архив с одним файлом внутри   
     * @param out Выходной поток данных
     * @param filename Имя файла в ZIP архиве
     * @param data Данные файла для сохранения в архив
     * @param timestamp Таймштамп
     * @throws IOException
     * @throws ZipException 
     */
    public static void makeZip(OutputStream out, String filename, byte[] data, long timestamp) throws IOException, ZipException
    {
        // Closing the ZipOutputStream also closes out, so the caller's stream is closed when this
        // returns.
        try (ZipOutputStream zip = new ZipOutputStream(out))
        {
            // Level 9 is maximum deflate compression.
            zip.setLevel(9);

            ZipEntry entry = new ZipEntry(filename);

            if (timestamp != 0)
            {
                entry.setCreationTime(FileTime.fromMillis(timestamp));
            }

            // Size and CRC must match data exactly. ZipOutputStream checks them in closeEntry and
            // throws ZipException on a mismatch.
            entry.setSize(data.length);
            
            Checksum check = new java.util.zip.CRC32();
            check.update(data, 0, data.length);
            entry.setCrc(check.getValue());

            zip.putNextEntry(entry);
            zip.write(data, 0, data.length);
            zip.closeEntry();
            // finish writes the central directory before try-with-resources closes the streams.
            zip.finish();
        }
    }
    
    /**
     * Прочитать ZIP архив с одним файлом внутри   
     * @param file Имя файла архива
     * @throws IOException
     * @throws ZipException 
     */
    public static byte[] readZip(Path file) throws IOException, ZipException
    {   
        // The file stream is closed together with the ZipInputStream inside readZip.
        return readZip(Files.newInputStream(file));
    }
    
    /**
     * Прочитать данные сжаторые алгоритмом ZIP, из которых полагается, что с одним файлом внутри 
     * @param data Сжатые данные
     * @throws IOException
     * @throws ZipException 
     */
    public static byte[] readZip(byte[] data) throws IOException, ZipException
    {   
        return readZip(new ByteArrayInputStream(data));
    }
    
    /**
     * Прочитать данные из ZIP входного потока, из которых полагается, что с одним файлом внутри 
     * @param in ZIP поток
     * @throws IOException
     * @throws ZipException 
     */
    public static byte[] readZip(InputStream in) throws IOException, ZipException
    {
        byte[] data;
        
        try (ZipInputStream zip = new ZipInputStream(in))
        {
            // Only the first entry is read and later ones are ignored. The archive must contain at
            // least one entry, since entry is used without a null check.
            ZipEntry entry = zip.getNextEntry();
            
            long size = entry.getSize();

            // Initial capacity is the declared size, capped at 256 KB. Size -1 (unknown) or 10 MB
            // both give 262144 bytes; 1000 gives 1000.
            int capacity = (size >= 0 && size < 256*1024) ? (int)size : 256*1024;

            ByteArrayOutputStream out = new ByteArrayOutputStream(capacity);

            byte[] buf = new byte[1024];
            int length;

            // read returns -1 at the end of the current entry, not at the end of the whole stream.
            while ((length = zip.read(buf, 0, buf.length)) >= 0)
            {
                out.write(buf, 0, length);
            }

            data = out.toByteArray();
        }
        
        return data;
    }
    
    /**
     * Получить имена файлов, хранящихся в ZIP-архиве
     * @param file ZIP-архив
     * @throws IOException
     * @throws ZipException 
     */
    public static String[] getEntryNames(Path file) throws IOException, ZipException
    {
        LinkedList<String> names = new LinkedList<>();
        
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(file)))
        {
            ZipEntry entry;
            
            while ((entry = zip.getNextEntry()) != null)
            {
                names.add(entry.getName());
            }
        }
        
        return names.toArray(new String[names.size()]);
    }
    
    /**
     * Распаковать ZIP-архив по указанному пути
     * @param file ZIP-архив, содержащий в себе папки и файлы
     * @param target Путь
     * @throws IOException
     * @throws ZipException 
     */
    public static void unpackZip(Path file, Path target) throws IOException, ZipException
    {
        try (InputStream in = Files.newInputStream(file))
        {
            unpackZip(in, target);
        }
    }

    /**
     * Распаковать ZIP-архив по указанному пути
     * @param data ZIP-архив, содержащий в себе папки и файлы
     * @param target Путь
     * @throws IOException
     * @throws ZipException 
     */
    public static void unpackZip(byte[] data, Path target) throws IOException, ZipException
    {
        unpackZip(new ByteArrayInputStream(data), target);
    }
    
    /**
     * Распаковать ZIP-архив по указанному пути
     * @param in ZIP-поток, содержащий в себе папки и файлы
     * @param target Путь
     * @throws IOException
     * @throws ZipException 
     */
    public static void unpackZip(InputStream in, Path target) throws IOException, ZipException
    {
        // The target folder is created even when the archive holds no usable entries.
        Files.createDirectories(target);
        
        try (ZipInputStream zip = new ZipInputStream(in))
        {
            ZipEntry entry = zip.getNextEntry();

            while (entry != null)
            {
                // Проверка на нахождение за пределами данной папки
                Iterator<Path> iterator = Paths.get(entry.getName()).iterator();
                
                // Absolute names and names with a ".." component are skipped silently, without an
                // exception, so the rest of the archive is still unpacked.
                boolean invalid = Paths.get(entry.getName()).isAbsolute();
                
                while (iterator.hasNext())
                {
                    if ("..".equals(iterator.next().toString()))
                    {
                        invalid = true;
                        break;
                    }
                }
                
                if (invalid)
                {
                    entry = zip.getNextEntry();
                    continue;
                }
                
                if (entry.isDirectory())
                {
                    Files.createDirectories(target.resolve(entry.getName()));
                    entry = zip.getNextEntry();
                }
                else
                {
                    Path file = target.resolve(entry.getName());

                    // Archives may omit directory entries, so parent folders are created for every
                    // file.
                    Files.createDirectories(file.getParent());

                    // An existing file with the same name is overwritten.
                    try (OutputStream out = Files.newOutputStream(file))
                    {
                        byte[] buf = new byte[4096];
                        int length;

                        while ((length = zip.read(buf, 0, buf.length)) >= 0)
                        {
                            out.write(buf, 0, length);
                        }
                    }

                    // Times are applied after the output stream is closed, so writing cannot reset
                    // the modification time. Null times, when the entry lacks them, leave that
                    // attribute unchanged.
                    ZipEntry prev = entry;
                    entry = zip.getNextEntry();
                    Files.getFileAttributeView(file, BasicFileAttributeView.class).setTimes(prev.getLastModifiedTime(), prev.getLastAccessTime(), prev.getCreationTime());
                }
            }
        }        
    }

    /**
     * Запаковать все файлы из папки в ZIP-архив
     * @param folder Папка, файлы из которой нужно запаковать
     * @param target ZIP-архив, в который файлы из папки будут запакованы
     * @throws IOException
     * @throws ZipException 
     */
    public static void packZip(Path folder, Path target) throws IOException, ZipException
    {
        // The target is opened before the folder is listed, so a target inside the folder already
        // exists and shows up in the listing.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(target)))
        {
            zip.setLevel(9);
         
            try (Stream<Path> stream = Files.list(folder))
            {
                List<Path> list = stream.collect(Collectors.toList());
                
                for (Path item : list)
                {
                    // Equality is by path form, so the target is only recognised when it is
                    // written the same way as folder.resolve(name).
                    if (item.equals(target)) // Попытка заархивировнать этот же архив
                    {
                        continue;
                    }
                    
                    addToZip(folder, item, zip);
                }
            }
            
            zip.finish();
        }        
    }
    
    private static void addToZip(Path root, Path item, ZipOutputStream zip) throws IOException, ZipException
    {
        // Entry names are relative to the packed folder, so the folder's own name is not in the
        // archive.
        Path rel = root.relativize(item);
        
        BasicFileAttributes attrib = Files.readAttributes(item, BasicFileAttributes.class);
        
        if (Files.isRegularFile(item))
        {
            // ZIP entry names use '/', so Windows separators are converted.
            ZipEntry entry = new ZipEntry(rel.toString().replace('\\', '/'));

            entry.setCreationTime(attrib.creationTime());
            entry.setLastModifiedTime(attrib.lastModifiedTime());
            entry.setLastAccessTime(attrib.lastAccessTime());
            
            // The whole file is read into memory so size and CRC are known before the entry header
            // is written.
            byte[] data = Files.readAllBytes(item);
            entry.setSize(data.length);

            Checksum check = new java.util.zip.CRC32();
            check.update(data, 0, data.length);
            entry.setCrc(check.getValue());

            zip.putNextEntry(entry);
            zip.write(data, 0, data.length);
            zip.closeEntry();            
        }
        else
        if (Files.isDirectory(item))
        {
            // The trailing '/' is what makes ZipEntry.isDirectory return true when the archive is
            // read back.
            ZipEntry entry = new ZipEntry(rel.toString().replace('\\', '/') + '/');

            entry.setCreationTime(attrib.creationTime());
            entry.setLastModifiedTime(attrib.lastModifiedTime());
            entry.setLastAccessTime(attrib.lastAccessTime());
            
            zip.putNextEntry(entry);
            zip.closeEntry();
            
            // Recursion keeps the original root, so nested entries get paths like "sub/file.txt".
            try (Stream<Path> stream = Files.list(item))
            {
                List<Path> list = stream.collect(Collectors.toList());
                
                for (Path subitem : list)
                {
                    addToZip(root, subitem, zip);
                }
            }
        }
    }
    
    /**
     * Unpacks an archive from the working directory, then packs the folder into a second archive.
     */
    public static void main(String[] args) throws Exception
    {
        unpackZip(Paths.get("win32.zip"), Paths.get("win32"));
        packZip(Paths.get("win32"), Paths.get("win32.re.zip"));
    }
}
