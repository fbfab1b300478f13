/*
 * Static helpers that run SRB metadata queries through SRBFileSystem.query and gather the returned
 * values. The directory listing methods strip one trailing slash from the path and hand a single
 * condition to queryForOneItem or queryForTwoResults. Those two methods read the results page by
 * page: when the last record of a page reports the query incomplete, getMoreResults fetches the
 * next page. getFileCount counts the files below a directory with two such paged queries. The zone
 * and resource lists come from one unpaged query each.
 */
package edu.miridex.srb.util;

import edu.sdsc.grid.io.MetaDataCondition;
import edu.sdsc.grid.io.MetaDataRecordList;
import edu.sdsc.grid.io.MetaDataSelect;
import edu.sdsc.grid.io.MetaDataSet;
import edu.sdsc.grid.io.srb.SRBAccount;
import edu.sdsc.grid.io.srb.SRBFile;
import edu.sdsc.grid.io.srb.SRBFileSystem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SrbUtil
{
    /**
     * Private so the class is never instantiated; every member is static.
     */
    private SrbUtil ()
    {

    }
    
    /**
     * Returns the names of files whose directory name equals the given path, so files in
     * subdirectories are not included. Throws NullPointerException for a null file system, or for
     * a directory that StringUtil.isEmpty reports as empty.
     */
    public static List<String> listFilesInDirectory(SRBFileSystem sfs,
            String directory) throws IOException
    {

        if ((sfs == null) || (StringUtil.isEmpty(directory)))
            throw new NullPointerException("SRBFile or directory is null or empty");
        
        String path = directory;
        
        // Stored directory names are matched by equality, so "/zone/home/" must become
        // "/zone/home". Only one slash is removed: "/a//" becomes "/a/".
        if (path.endsWith("/"))
            path = path.substring(0, path.length() - 1);

        return queryForOneItem(sfs, "directory name", MetaDataCondition.EQUAL,
                path, "file name");
    }

    /**
     * This method will return the directories contained in the given
     * directory. If the file system passed in is null, or the directory is
     * null or an empty string, this method will throw a NullPointerException.
     */
    public static List<String> listDirectoriesInDirectory(SRBFileSystem sfs,
            String directory) throws IOException
    {

        if ((sfs == null) || (StringUtil.isEmpty(directory)))
            throw new NullPointerException("SRBFile or directory is null or empty");
        
        String path = directory;
        
        if (path.endsWith("/"))
            path = path.substring(0, path.length() - 1);

        // Selects directory names whose parent directory name equals the path, which gives only
        // the immediate children.
        return queryForOneItem(sfs, "parent directory name",
                MetaDataCondition.EQUAL, path, "directory name");
    }

    /**
     * This method will return a map of all the files contained in the
     * directory along with their checksums. Files in subdirectories are not
     * listed in the map. If the file system passed in is null, or the
     * directory is null or an empty string, this method will throw a
     * NullPointerException.
     */
    public static Map<String, String> listFilesAndChecksumsInDirectory(
            SRBFileSystem sfs, String directory) throws IOException
    {
        if ((sfs == null) || (StringUtil.isEmpty(directory)))
            throw new NullPointerException("SRBFile or directory is null or empty");

        String path = directory;
        
        if (path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        
        // File names become map keys and checksums become values. If two records share a file
        // name, HashMap.put keeps the one read later.
        return queryForTwoResults(sfs, "directory name",
                MetaDataCondition.EQUAL, path, "file name", "File Checksum");
    }

    /**
     * This method will return the number of files in this directory, including the files
     * in all of its subdirectories. If the SRBFile passed in is null or is not
     * a directory, this method will throw an IllegalArgumentException.
     * 
     * Caveat: On large repositories, this could actually take quite some time.
     */
    public static long getFileCount(SRBFile sf) throws IOException
    {
        
        // The null test comes first, so isDirectory is never called on a null argument.
        if ((sf == null) || (!sf.isDirectory()))
            throw new IllegalArgumentException("file is null or is not a directory");
        
        long size = 0;
        long totalFiles = 0;
        MetaDataCondition[] conditions;
        MetaDataSelect[] selects;
        MetaDataRecordList[] rl = null;
        SRBFileSystem sfs = (SRBFileSystem) sf.getFileSystem();
        
        String path = sf.getPath();
        if (path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        System.out.println("path: " + path);
        
        // first we query the files below the directory
        conditions = new MetaDataCondition[]
        {
            MetaDataSet.newCondition("directory name",
                    MetaDataCondition.LIKE,
                    path + "/%")
        };

        String[] selectStrings = 
        {
                "file size", "PATH_NAME"
        };
        
        selects = MetaDataSet.newSelection(selectStrings);
        rl = sfs.query(conditions, selects, 300);
        
        // Each page adds its record count. For example, pages of 300 and 120 records give 420, and
        // the loop stops when the last record of a page reports the query complete.
        while ((rl != null) && (rl.length > 0))
        {
            size += sumQuerySize(rl);
            totalFiles += rl.length;
            
            if (!rl[rl.length - 1].isQueryComplete())
            {
                rl = rl[rl.length - 1].getMoreResults();
            }
            else 
            {
                rl = null;
            }   
        }
        
        // next we query the files directly in the directory
        conditions = new MetaDataCondition[]
           {
                MetaDataSet.newCondition("directory name",
                       MetaDataCondition.EQUAL,
                       path)
           };

           String[] selectStrings2 = 
           {
                "file size", "PATH_NAME"
           };
           
           selects = MetaDataSet.newSelection(selectStrings2);
           // Matches the directory itself by equality, so none of these files were counted by the
           // LIKE query above.
           rl = sfs.query(conditions, selects);
           
           while ((rl != null) && (rl.length > 0))
           {
               size += sumQuerySize(rl);
               totalFiles += rl.length;
               
               if (!rl[rl.length - 1].isQueryComplete())
               {
                   rl = rl[rl.length - 1].getMoreResults();
               }
               else 
               {
                   rl = null;
               }   
           }
           
           System.out.println("files: " + totalFiles);

        return totalFiles;
    }

    private static Map<String, String> queryForTwoResults(SRBFileSystem sfs,
            String queryItem, int test, String query, String selectItem1, String selectItem2)
            throws IOException
    {
        MetaDataCondition[] conditions =
        {
            MetaDataSet.newCondition(queryItem, test, query)
        };

        String[] selectStrings = 
        {
                selectItem1, selectItem2
        };
        MetaDataSelect[] selects = MetaDataSet.newSelection(selectStrings);

        MetaDataRecordList[] rl = sfs.query(conditions, selects,
                300);
        
        // A new map for each call; it is empty when the query returns null or no records.
        Map<String,String> results = new HashMap<String,String>();
        
        while ((rl != null) && (rl.length > 0))
        {
            for (MetaDataRecordList r : rl)
            {
                results.put(r.getValue(selectItem1).toString(), r.getValue(selectItem2).toString());
            }
            
            if (!rl[rl.length - 1].isQueryComplete())
            {
                rl = rl[rl.length - 1].getMoreResults();
            }
            else 
            {
                rl = null;
            }   
        }
        
        return results;
    }

    private static List<String> queryForOneItem(SRBFileSystem sfs,
            String queryItem, int test, String query, String selectItem) throws IOException
    {
        // The public callers already reject a null file system; this check also covers any other
        // direct call.
        if (sfs == null)
            throw new NullPointerException("SRBFile is null");
        
        MetaDataCondition[] conditions;
        MetaDataSelect[] selects;
        MetaDataRecordList[] rl = null;
        
        conditions = new MetaDataCondition[]
        {
            MetaDataSet.newCondition(queryItem, test, query)
        };

        String[] selectStrings = 
        {
                selectItem
        };
        selects = MetaDataSet.newSelection(selectStrings);

        rl = sfs.query(conditions, selects, 300);
        
        ArrayList<String> results = new ArrayList<String>();
        
        // Collects values in the order the pages return them; duplicate values are kept.
        while ((rl != null) && (rl.length > 0))
        {
            for (MetaDataRecordList r : rl)
            {
                results.add(r.getValue(selectItem).toString());
            }
            
            if (!rl[rl.length - 1].isQueryComplete())
            {
                rl = rl[rl.length - 1].getMoreResults();
            }
            else 
            {
                rl = null;
            }   
        }
        
        return results;
    }

    /**
     * Returns the sum of sizes contained in an array of queries
     */
    private static long sumQuerySize(MetaDataRecordList[] rlList)
    {
        long size = 0;
        
        for (MetaDataRecordList r : rlList)
        {
            // Long.parseLong throws NumberFormatException if a record's file size is not a plain
            // decimal number.
            size += Long.parseLong(r.getValue("file size").toString());
        }
        
        return size;
    }
    
    /**
     * Clone account.
     * 
     * @param account account to clone
     * @return a new copy of account
     */
    public static SRBAccount cloneAccount (SRBAccount account)
    {
        // Builds a separate SRBAccount from the original's eight connection fields, password
        // included. A null account throws NullPointerException.
        return new SRBAccount(account.getHost(), account.getPort(),
                account.getUserName(), account.getPassword(), account
                        .getHomeDirectory(), account.getDomainName(), account
                        .getDefaultStorageResource(), account.getMcatZone());
    
    }

    public static String[] getZoneList (SRBFileSystem fs) throws IOException
    {

        String[] retList = null;

        MetaDataRecordList[] rl = null;

        MetaDataCondition[] conditions =
        { MetaDataSet.newCondition("Zone Name",
                MetaDataCondition.NOT_EQUAL, " ") };

        MetaDataSelect[] selects =
        { MetaDataSet.newSelection("Zone Name") };

        // A single query with no paging, so only the records in the first returned page make it
        // into the list.
        rl = fs.query(conditions, selects);

        // Returns null rather than an empty array when no records come back, so callers must check
        // for null.
        if ((rl != null) && (rl.length > 0))
        {

            retList = new String[rl.length];
            int i = 0;
            for (MetaDataRecordList r : rl)
            {
                retList[i] = r.getValue("Zone Name").toString();
                i++;
            }

        }

        return retList;
    }

    public static String[] getResourceList (SRBFileSystem fs)
            throws IOException
    {
        String[] retList = null;

        MetaDataRecordList[] rl = null;

        MetaDataCondition[] conditions =
        { MetaDataSet.newCondition(
                "Resource Name",
                MetaDataCondition.NOT_EQUAL, " ") };

        MetaDataSelect[] selects =
        { MetaDataSet.newSelection("Resource Name") };

        // Same pattern as getZoneList: one unpaged query, one entry per record, and null when
        // nothing matches.
        rl = fs.query(conditions, selects);

        if ((rl != null) && (rl.length > 0))
        {

            retList = new String[rl.length];
            int i = 0;
            for (MetaDataRecordList r : rl)
            {
                retList[i] = r.getValue("Resource Name")
                        .toString();
                i++;
            }

        }

        return retList;
    }

}
