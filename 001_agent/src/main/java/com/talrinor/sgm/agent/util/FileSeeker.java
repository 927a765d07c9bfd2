/*
 * Finds resources through a class loader and passes each resolved URL to a caller-supplied
 * FileLoader callback, at most once per URL string for each FileSeeker instance. loadFromFile
 * loads every resource with a given name. loadFromDefFile reads index files and treats each line
 * as a resource name for loadFromFile. loadFromFolder lists the direct file children of a folder
 * resource, either on disk or inside a jar, which may be nested. All three routes end in
 * loadFromUrl, which checks and updates the shared loadedURL set under a lock, and failures are
 * logged or printed rather than thrown.
 */
package com.talrinor.sgm.agent.util;

import com.talrinor.sgm.agent.transformer.ChainExtTransformer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.logging.Logger;

public class FileSeeker {

    /**
     * The logger is named after ChainExtTransformer, so its output appears under that class's
     * category rather than FileSeeker's.
     */
    private static final Logger LOGGER = Logger.getLogger(ChainExtTransformer.class.getCanonicalName());

    // 保存已经处理过的url
    private Set<String> loadedURL = new HashSet<String>();

    /**
     * Every line read, including blank ones, is passed on as a resource name. A null class loader
     * makes the call do nothing.
     */
    public void loadFromDefFile(ClassLoader classLoader, String defFilePath, FileLoader fileLoader) {
        if(classLoader == null) {
            return;
        }

        try {
            // 获取当前classloader里的定义文件
            Enumeration<URL> urls = classLoader.getResources(defFilePath);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                // The stream is opened outside the inner try, so if one definition file cannot be
                // opened, the outer catch ends the loop and the remaining definition files are
                // skipped. A failure while reading lines only ends the current file.
                BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"));// 读取定义文件
                try {
                    String chainFileName;
                    // 读取引用基础数据文件
                    while ((chainFileName = reader.readLine()) != null) {
                        loadFromFile(classLoader,chainFileName, fileLoader);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    if(reader != null) {
                        try {
                            reader.close();
                        } catch (Throwable e) {}
                    }
                }
            }
        }catch(Throwable e) {
            AgentLoggerUtil.warn(LOGGER, e.getLocalizedMessage(), e);
        }
    }


    /**
     * getResources returns every match visible to the loader. For example, the same path packaged
     * in two jars gives two URLs, and each one is loaded separately.
     */
    public void loadFromFile(ClassLoader classLoader, String filePath, FileLoader fileLoader) {
        if(classLoader == null) {
            return;
        }

        try {
            // 获取当前classloader里的定义文件
            Enumeration<URL> urls = classLoader.getResources(filePath);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                loadFromUrl(classLoader,url, fileLoader);
            }
        } catch (Throwable e) {
            AgentLoggerUtil.warn(LOGGER, e.getLocalizedMessage(), e);
        }
    }

    /**
     * Every public entry point funnels into this method. A null fileLoader means nothing is loaded
     * or recorded.
     */
    private void loadFromUrl(ClassLoader classLoader, URL url, FileLoader fileLoader) {
        if(fileLoader == null) {
            return;
        }

        // The lock is held across the load call so that two threads cannot both pass the contains
        // check for the same URL. As a result, loads on one instance run one at a time.
        synchronized (loadedURL) {
            String urlString = url.toString();
            if (loadedURL.contains(urlString)) {
                return;
            }

            try {
                fileLoader.load(classLoader,url);
                // The URL is recorded only after load returns normally, so a URL whose load threw
                // is tried again on a later call.
                loadedURL.add(urlString);
            } catch (Throwable e) {
                AgentLoggerUtil.warn(LOGGER, "load " + urlString + " failed: " + e.getLocalizedMessage(), e);
            }
        }
    }


    /**
     * Folder URLs with protocols other than jar or file produce no list and are skipped without
     * any message.
     */
    public void loadFromFolder(ClassLoader classLoader, String folderPath, FileLoader fileLoader) {
        if(classLoader == null) {
            return;
        }

        try {
            // 获取当前classloader里的定义文件
            Enumeration<URL> urls = classLoader.getResources(folderPath);
            while (urls.hasMoreElements()) {
                URL foldUrl = urls.nextElement();
                String protocol = foldUrl.getProtocol();
                List<URL> fileList = null;
                if("jar".equals(protocol)) {
                    fileList = extractFileFromJar(foldUrl);
                }else if("file".equals(protocol)){
                    fileList = extractFileFromFolder(foldUrl);
                }
                if(fileList != null) {
                    for (URL url : fileList) {
                        loadFromUrl(classLoader,url, fileLoader);
                    }
                }
            }
        }catch(Throwable e) {
            AgentLoggerUtil.warn(LOGGER, e.getLocalizedMessage(), e);
        }
    }

    private String extractFilePath(String path) {
        // 如 jar:file:/xxx.jar!/META-INF/sgm => file:/xxx.jar
        return StringUtils.substringBeforeLast(StringUtils.removeStart(path, "jar:"),"!/");
    }

    private String[] extractJarsPath(String path) {
        // 如 jar:file:/xxx.jar!/yyy.jar!/META-INF/sgm => [/xxx.jar,/yyy.jar]
        String p = StringUtils.substringAfter(path, "jar:file:");
        p = StringUtils.substringBeforeLast(p, "!");
        return StringUtils.split(p, "!");
    }

    private String extractFolderInJar(String path) {
        // 如 jar:file:/xxx.jar!/yyy.jar!/META-INF/sgm => META-INF/sgm
        return StringUtils.substringAfterLast(path, "!/");
    }

    private List<URL> extractFileFromJar(URL url) {
        String urlString = url.toString();
        List<URL> list = new ArrayList<URL>();
        JarInputStream jar = null;

        try {
            // http://host.example/xxx.jar!/yyy.jar!/META-INF/sgm/0-b
            // ps: a.jar!/META-INF/sgm/0-b
            //     a.jar!/b.jar!/META-INF/sgm/0-b
            //     a.jar!/b.jar!/c.jar!/META-INF/sgm/0-b
            //       .
            //       .
            //       .

            String jarFolderPath = extractFolderInJar(urlString);
            String jarURL;
            // With nesting, the jar: prefix is kept and only the final folder part is cut, giving
            // for example jar:file:/a.jar!/b.jar. A single jar yields a plain file:/a.jar URL
            // instead.
            if(StringUtils.countMatches(urlString, ".jar!") > 1) {
                // 嵌套jar时，取最后一个 !/ 之前的部分
                jarURL = StringUtils.substringBeforeLast(urlString, "!/");
            }else {
                jarURL = extractFilePath(urlString);
            }

            // JarInputStream reads entries in order from the stream, so a nested jar is scanned
            // without being extracted to disk.
            jar = new JarInputStream(new URL(jarURL).openStream());
            JarEntry entry;
            while ((entry = jar.getNextJarEntry()) != null) {
                if(!entry.isDirectory()) {
                    String entryName = entry.getName();
                    // Only direct children of the folder count, as in the folder scan; directory
                    // entries were already skipped.
                    if(entryName.startsWith(jarFolderPath) && entryName.indexOf('/', jarFolderPath.length()) < 0) {
                        // http://host.example/xxx.jar!/yyy.jar!/META-INF/sgm/0-b/extInterceptors.sgm
                        list.add(new URL(urlString + StringUtils.substringAfter(entryName, jarFolderPath)));
                    }
                }
            }
        }catch(Throwable e) {
            e.printStackTrace();
            // 异常忽略，返回空
            LOGGER.warning("auto monitor extract file from jar failed: " + e.getMessage() + " " + url);
        }finally {
            if(jar != null) {
                try{
                    jar.close();
                }catch(Throwable e) {}
            }
        }

        // On any failure, the entries collected before the error are still returned. The result is
        // never null.
        return list;
    }

    /**
     * Only direct children that are regular files are listed, with no recursion. The path is
     * decoded from the URL, so spaces and non-ASCII characters name the real folder.
     */
    private List<URL> extractFileFromFolder(URL url) {
        // The result stays null if toURI throws before the list is created, and loadFromFolder
        // checks for that. A path that is not a directory gives an empty list.
        List<URL> list = null;
        try {
            String folderPath = url.toURI().getPath();
            list = new ArrayList<URL>();
            File folder = new File(folderPath);
            if(folder.isDirectory()) {
                File[] files = folder.listFiles();
                if(files != null) {
                    for (File file : files) {
                        if(file.isFile()) {
                            // The URL is rebuilt from the platform file path with an empty host,
                            // keeping the folder URL's protocol.
                            list.add(new URL(url.getProtocol(), "" , file.getPath()));
                        }
                    }
                }
            }
        }catch(Throwable e){
            // 出错则返回空
        }

        return list;
    }

    /**
     * Prints the entries found in two hard-coded jar folder URLs, one nested and one plain, for a
     * manual check. Errors are printed rather than thrown.
     */
    public static void main(String[] args) {
        try {
            List<URL> list1 = new FileSeeker().extractFileFromJar(new URL("jar:file:/home/someuser/mqcloud-console-1.0-SNAPSHOT.jar!/BOOT-INF/lib/sgm-standard-2.4.3-SNAPSHOT.jar!/META-INF/sgm/chain"));

            for(URL u:list1){
                System.out.println(u);
            }

            List<URL> list = new FileSeeker().extractFileFromJar(new URL("jar:file:/export/server/sgm-console/webapps/sgm-console/WEB-INF/lib/sgm-agent-2.4.3-SNAPSHOT.jar!/META-INF/sgm/chain"));

            for(URL u:list){
                System.out.println(u);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载器
     */
    public interface FileLoader{
        /**
         * Called under FileSeeker's lock, with the loader that resolved the URL. If this throws,
         * the warning is logged and the URL is left unrecorded, so it can be retried.
         */
        void load(ClassLoader classLoader, URL url);
    }

}
