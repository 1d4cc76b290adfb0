/*
 * Stores and reads widget layouts for home, self-service and dashboard views in two tables.
 * WidgetDimensionDetail keeps one DIMINFO JSON of layout and "props" per user and view, and
 * ExternalWidgetDetail keeps one row per external widget whose URLINFO JSON holds title, url and
 * type. Reads go through cached DataObjects of each whole table, and writes go through
 * ResourcesUtil. saveConfiguration resolves uploaded file paths from the shared
 * fileWidgetAccessIds map, deletes the view's stored rows, then persistWidgetInfo writes editor
 * HTML to disk, prunes unreferenced files, reinserts rows and maps temporary client keys to
 * generated EXTWIDGETID values. Rows of removed widgets are kept under the view name plus "_rm".
 */
package com.adventnet.servicedesk.home.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.sqlbuilder.UnauthorizedAccessException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.dashboard.util.ManagerialDashBoardUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelfServiceUtil {

    /**
     * Lazily created by the synchronized getInstance, so every caller shares one instance.
     */
    private static SelfServiceUtil ssUtil = null;
    private static Logger logger = Logger.getLogger(SelfServiceUtil.class.getName());
    /**
     * Holds 0, being a static long and also set to 0 when the singleton is first built; the
     * single-view overloads of getWidgetsInfo and saveConfiguration store and read shared layouts
     * under this user id.
     */
    private static long defaultWidgetUserID;
    
    /**
     * Pending uploads keyed by an upload id. Ids containing '-' map to an object with "userId" and
     * "filePath", and updateAttachURLs reads other ids as a plain path string. addWidgetEntryZC,
     * updateWidgetEntryZC and updateAttachURLs each remove the entry they consume, so an id works
     * once. The map is static and shared by every request.
     */
    public static JSONObject fileWidgetAccessIds = new JSONObject();

    /**
     * Returns the concatenated DIMINFO strings of all matching rows, in iteration order, or ""
     * when none match; callers treat an empty string as "no customization".
     */
    public String getDimensionInfo(long userid, String view) throws Exception {

        DataObject dobj = getWidgetDimensionDObjFromCache();

        Criteria useridCriteria = new Criteria(new Column("WidgetDimensionDetail", "USERID"), (Object) userid, 0);
        Criteria viewCriteria = new Criteria(new Column("WidgetDimensionDetail", "VIEWNAME"), (Object) view, 0);
        Iterator it = dobj.getRows("WidgetDimensionDetail", useridCriteria.and(viewCriteria));
        // For "tech_published" the user-filtered iterator is replaced, so a row of any user for
        // that view is returned; the layout is shared across users.
        if (view.equals("tech_published")) {
            it = dobj.getRows("WidgetDimensionDetail", viewCriteria);
        }
        String dimensionInfoString = "";
        while (it.hasNext()) {
            Row dimensionInfoRow = (Row) it.next();
            dimensionInfoString += (String) dimensionInfoRow.get("DIMINFO");
        }
        return dimensionInfoString;
    }

    /**
     * Builds an array of {id, name, url, type?} objects from the cached ExternalWidgetDetail rows
     * of one user and view, mapping URLINFO "title" to "name". getExternalWidgetCount uses only
     * the array's length.
     */
    public JSONArray getUrlInfoForDashboard(long userId, String view) throws Exception {

        DataObject dobj = getSSPDataObjectFromCache();

        Criteria useridCriteria = new Criteria(new Column("ExternalWidgetDetail", "USERID"), (Object) userId, 0);
        Criteria viewCriteria = new Criteria(new Column("ExternalWidgetDetail", "VIEWNAME"), (Object) view, 0, false);
        Iterator itr = dobj.getRows("ExternalWidgetDetail", useridCriteria.and(viewCriteria));

        JSONArray resultJsonArr = new JSONArray();
        
        String idKey = "id";
        String nameKey = "name";
        String urlKey = "url";

        while (itr.hasNext()) {
            Row r = (Row) itr.next();
            String urlInfo = (String) r.get("URLINFO");

            // A row whose URLINFO does not parse is printed and skipped, so the other rows are
            // still returned.
            try {
                JSONObject urlInfoJson = new JSONObject(urlInfo);
                JSONObject detailJson = new JSONObject();
                detailJson.put(idKey, (Long) r.get("EXTWIDGETID"));
                detailJson.put(nameKey, (String) urlInfoJson.optString("title"));
                detailJson.put(urlKey, (String) urlInfoJson.optString("url"));
                // "type" is copied only when stored, so rows without it yield objects with no type
                // key, unlike getUrlInfo, which defaults it to "URL".
                if(urlInfoJson.has("type")) {
                	detailJson.put("type",(String) urlInfoJson.optString("type")); 
                }
                resultJsonArr.put(detailJson);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return resultJsonArr;
    }
    
    @SuppressWarnings("unchecked")
    public void putUrlInfoIntoDataObject(HttpServletRequest request, DataObject dobj, long userId, Object viewNameOrUVH, JSONArray extUrlJsonArr, boolean removePrevDetails) throws Exception{
    	// The delete runs against the database at once, before and regardless of whether the
    	// caller later persists dobj.
    	if(removePrevDetails) {
    		removeUrlInfo(userId, viewNameOrUVH.toString());
    	}
    	
    	int len = extUrlJsonArr.length();
    	for (int i = 0; i< len; i++) {
    		JSONObject detailJson = extUrlJsonArr.optJSONObject(i);
            if (detailJson != null) {
                String name = (String) detailJson.optString("name");
                String url = (String) detailJson.optString("url");
                String type = detailJson.optString("type");            
            
                JSONObject input = new JSONObject();
                input.put("title", name);
                input.put("url", url);
                input.put("type", type);
                // The module passed to SaveContent is the view name, which picks the target
                // folder, e.g. "ssp_draft" writes under custom/widgets/SSP.
                if(type.equals("Editor")){
                	 input.put("url",SaveContent(request, detailJson.getString("content"), viewNameOrUVH.toString(), "Editor.html"));
                }
                Row r = new Row("ExternalWidgetDetail");
                r.set("USERID", (Object) userId);            
                // The view object is stored as given, while removal and the file module use its
                // toString() form.
                r.set("VIEWNAME", (Object) viewNameOrUVH);
                r.set("URLINFO", (Object) input.toString());

                dobj.addRow(r);
            }
    	}
    }
    
    /**
     * Renames one user's rows from oldViewName to newViewName. Only rows with exactly oldViewName
     * change, so "<old>_rm" rows keep their name. Any exception is printed and swallowed, and the
     * method returns nothing.
     */
    public void updateExternalUrlInfoViewName(Long userId, String oldViewName, String newViewName) {
    	try {
            UpdateQuery updateQuery = new UpdateQueryImpl("ExternalWidgetDetail");
            Criteria updateCrit = new Criteria(Column.getColumn("ExternalWidgetDetail", "USERID"), userId, 0);
            updateCrit = updateCrit.and(new Criteria(Column.getColumn("ExternalWidgetDetail", "VIEWNAME"), oldViewName, 0));
            updateQuery.setCriteria(updateCrit);
            updateQuery.setUpdateColumn("VIEWNAME", newViewName);
            ResourcesUtil.getInstance().update(updateQuery);
    	}catch(Exception ee) {
    		ee.printStackTrace();
    	}
    }

    @SuppressWarnings("unchecked")
    public JSONObject getUrlInfo(long userid, String view) throws Exception {

        DataObject dobj = getSSPDataObjectFromCache();

        Criteria useridCriteria = new Criteria(new Column("ExternalWidgetDetail", "USERID"), (Object) userid, 0);
        Criteria viewCriteria = new Criteria(new Column("ExternalWidgetDetail", "VIEWNAME"), (Object) view, 0, false);
        // The String operand comes first, so the char '_' is appended as text: view "ssp_draft"
        // also matches "ssp_draft_rm".
        viewCriteria = viewCriteria.or(new Criteria(new Column("ExternalWidgetDetail", "VIEWNAME"), (Object) (view + '_' +""+ "rm"), 0, false));

        Iterator it = dobj.getRows("ExternalWidgetDetail", useridCriteria.and(viewCriteria));
        // As in getDimensionInfo, "tech_published" drops the user filter but keeps both view
        // names.
        if (view.equals("tech_published")) {
            it = dobj.getRows("ExternalWidgetDetail", viewCriteria);
        }

        JSONObject extUrlInfoObj = new JSONObject();
        JSONArray removedExtUrlInfoObj = new JSONArray();
        int i = 0;
        while (it.hasNext()) {
            Row r = (Row) it.next();
            String currentRowView = (String) r.get("VIEWNAME");

            // The comparison ignores case, so a row is treated as removed whatever the case of its
            // stored "_rm" name.
            if (currentRowView.equalsIgnoreCase(view+'_'+"rm")) {
                removedExtUrlInfoObj.put(new JSONObject((String) r.get("URLINFO")));
            } else {
                JSONObject urlInfo = new JSONObject((String) r.get("URLINFO"));
                if (urlInfo.has("type")) {
                    String urlType = urlInfo.getString("type");
                    // For Editor and Attach widgets the stored url is stripped from the response.
                    // For an Attach widget seen by a Technician user, the url value is returned
                    // under "filename" instead. updateAttachURLs restores the url from the stored
                    // row when the configuration comes back.
                    if (urlInfo.has("url") && ("Editor".equals(urlType) || "Attach".equals(urlType))) {
                        String url = urlInfo.getString("url");
                        urlInfo.remove("url");
                        if ("Attach".equals(urlType) && "Technician".equals((String) ServiceDeskUtil.getInstance().getUserType())) {
                        	String filePath = url;
                        	urlInfo.put("filename", filePath);
                        }
                    }
                } else {
                    // Rows saved without a type are plain links, so the client always receives a
                    // type.
                    urlInfo.put("type", (Object) "URL");
                }


                // Keys are the generated row ids as strings, e.g. "101", which later pass through
                // updateAttachURLs and persistWidgetInfo.
                extUrlInfoObj.put(r.get("EXTWIDGETID").toString(), (Object) urlInfo);
            }
        }
        JSONObject extUrlInfo = new JSONObject();
        extUrlInfo.put("ExtUrlInfo", (Object) extUrlInfoObj);
        extUrlInfo.put("NewExtUrlInfo", (Object) new JSONObject());
        extUrlInfo.put("RemovedExtUrlInfo", (Object) removedExtUrlInfoObj);
        return extUrlInfo;
    }

    /**
     * Returns the whole ExternalWidgetDetail table as one DataObject. On a cache miss it selects
     * every column and row and caches the result under a fixed key, listing ExternalWidgetDetail
     * as its participant table. Callers filter this shared object in memory instead of querying.
     */
    public DataObject getSSPDataObjectFromCache() throws Exception {

        //Fetch dataobject from cache
        DataObject dobj = (DataObject) CacheUtil.getFromCache("SSPCUST_EXTERNALWIDGETS_DETAIL");

        if (dobj == null) {
            SelectQuery sq = new SelectQueryImpl(new Table("ExternalWidgetDetail"));
            sq.addSelectColumn(new Column((String) null, "*"));

            dobj = DataAccessUtil.getInstance().get(sq);

            //Store dataobject in cache
            List<String> participantTables = new ArrayList<String>();
            participantTables.add("ExternalWidgetDetail");

            CacheUtil.addToCache("SSPCUST_EXTERNALWIDGETS_DETAIL", (Object) dobj, (List) participantTables);

        }
        return dobj;
    }

    /**
     * Same caching pattern as getSSPDataObjectFromCache, for the whole WidgetDimensionDetail table
     * under its own cache key.
     */
    private DataObject getWidgetDimensionDObjFromCache() throws Exception {

        //Fetch dataobject from cache
        DataObject dobj = (DataObject) CacheUtil.getFromCache("SSPCUST_WIDGETDIMENSION_DETAIL");

        if (dobj == null) {
            SelectQuery sq = new SelectQueryImpl(new Table("WidgetDimensionDetail"));
            sq.addSelectColumn(new Column((String) null, "*"));

            dobj = DataAccessUtil.getInstance().get(sq);

            //Store dataobject in cache
            List<String> participantTables = new ArrayList<String>();
            participantTables.add("WidgetDimensionDetail");

            CacheUtil.addToCache("SSPCUST_WIDGETDIMENSION_DETAIL", (Object) dobj, (List) participantTables);

        }
        return dobj;
    }

    /**
     * Deletes dimension rows by view name. Only for "ssp_draft" is the user id added, so for any
     * other view, e.g. "DashboardView_3", the rows of every user for that view are deleted.
     */
    public void removeDimensionInfo(long userid, String view) throws Exception {

        Criteria criteria = new Criteria(new Column("WidgetDimensionDetail", "VIEWNAME"), (Object) view, 0);

       if("ssp_draft".equals(view)) {
    	   criteria = criteria.and(new Criteria(new Column("WidgetDimensionDetail", "USERID"), (Object) userid, 0));
       }

        ResourcesUtil.getInstance().delete(criteria);
    }

    /**
     * Deletes one user's widget rows for the view and for view + "_rm" together, so removed-widget
     * history is cleared with the live rows.
     */
    private void removeUrlInfo(long userid, String view) throws Exception {

        Criteria useridCriteria = new Criteria(new Column("ExternalWidgetDetail", "USERID"), (Object) userid, 0);
        Criteria viewCriteria = new Criteria(new Column("ExternalWidgetDetail", "VIEWNAME"), (Object) view, 0, false);
        viewCriteria = viewCriteria.or(new Criteria(new Column("ExternalWidgetDetail", "VIEWNAME"), (Object) (view + "_rm"), 0, false));

        ResourcesUtil.getInstance().delete(useridCriteria.and(viewCriteria));
    }

    /**
     * Passes a null theme, so it must not be used with the "search_widget" module, whose branch
     * reads theme fields.
     */
    public String SaveContent(HttpServletRequest request, String content, String module, String fileName) throws Exception {
    	return SaveContent(request, content, module, fileName, null);
    }
    
    /**
     * Writes HTML content to a file in a folder chosen by module and returns the file path without
     * its leading "..". Example: module "ssp_draft" on the default helpdesk, name "Editor.html"
     * already present, gives the file Editor(1).html and the return value
     * "/custom/widgets/SSP/Editor(1).html". Which modules rename on collision, which overwrite a
     * fixed name, and where the content is cleaned are all decided below.
     */
    public String SaveContent(HttpServletRequest request, String content, String module, String fileName, JSONObject theme) throws Exception {
    	// For dashboards the module becomes a folder name, so it is cleaned before any path is
    	// built.
    	module = SecurityUtil.getInstance().removeDirectoryTraversalChars(module);
        Boolean isDahsboard =false;
        // Keeps only the part after the last backslash: "C:\docs\a.html" becomes "a.html".
        if(fileName.indexOf("\\") >= 0) {
            int idx = fileName.lastIndexOf("\\");
            fileName = fileName.substring((idx + 1), fileName.length());
        }

        // "/" is used on every platform, and the returned path uses the same separator.
        String filSep = "/";

        String filePath = null;
        boolean FileRename = true;
        if (module.equals("ssp_published") ||module.equals("ssp_draft")||module.equals("ssp_html_snippet")) {
        	FileRename = true;
            filePath = (new StringBuilder("..")).append(filSep).append("custom").append(filSep).append("widgets").append(filSep).append("SSP").toString();
            // For snippets, a non-default helpdesk gives ../custom/widgets/SSP_<desk>/HtmlSnippet.
            // The suffix step below then appends "_<desk>" again, giving SSP_3/HtmlSnippet_3 for
            // desk 3, the folder deleteWidgetEntryZC reads.
            if(module.equals("ssp_html_snippet")) {
            	filePath = new StringBuilder(filePath).append(MDHSettings.getInstance().isDefaultHelpdesk(null) ? "" : ("_"+MDHThreadLocal.getHelpdesk())).append(filSep).append("HtmlSnippet").toString();
            }
        } else if (module.equals("tech_published")) {
        	FileRename = true;
            filePath = (new StringBuilder("..")).append(filSep).append("custom").append(filSep).append("widgets").append(filSep).append("HomePage").toString();
        } else if (module.equals("incident") || module.equals("serviceRequest") || module.equals("mergedRequest")) {
        	// Catalog message modules write one fixed file, e.g. "incident_edited.html", and
        	// overwrite it in place because FileRename is false.
        	fileName = module+"_edited.html";
            filePath = (new StringBuilder("..")).append(filSep).append("custom").append(filSep).append("widgets").append(filSep).append("catalogmessage").toString();
            FileRename = false;
            content = StringUtil.getInstance().getCleanHTML(content);
            // The cleaned content is wrapped in a full HTML page that declares UTF-8.
            content = "<html><head><meta http-equiv='Content-Type' content='text/html; charset=utf-8'></head><body> "+content+" </body></html>" ;
        } 
		else if (module.equals("search_widget")) {
			filePath = (new StringBuilder("..")).append(filSep).append("custom").append(filSep).append("widgets")
					.append(filSep).append("SSP").append(filSep).append("search_widget").toString();
			// getString and getBoolean throw if the theme lacks these keys, so callers must send
			// all three.
			String theme_name = theme.getString("themeName");
			Boolean is_published = theme.getBoolean("isPublished");
			Boolean is_delete = theme.getBoolean("isDelete");
			// An unpublished, undeleted theme is saved as "<theme>_draft.html"; any other flag
			// combination except published+delete keeps the caller's fileName.
			if(!is_published && !is_delete) {
				fileName = theme_name+"_draft.html";
			}
			// Published with delete removes the draft and every "published*" file, then writes
			// "published_<theme>.html". deleteThemeFile adds the helpdesk suffix itself, because
			// filePath has not yet received it.
			if(is_published && is_delete) {
				fileName = theme_name+"_draft.html";
				deleteThemeFile(filePath, fileName);
				fileName = "published_"+theme_name+".html";
			}
			content = StringUtil.getInstance().getCleanHTML(content);
			FileRename = false;
		}
        else {
        	FileRename = true;
        	isDahsboard = true;
            filePath = (new StringBuilder("..")).append(filSep).append("custom").append(filSep).append("widgets").append(filSep).append("DashBoard").append(filSep).append(module).toString();
        }
        
        // On a non-default helpdesk, dashboards move under DashBoard_<desk>/<module>, and every
        // other path gets "_<desk>" appended to its last folder.
        if(!MDHSettings.getInstance().isDefaultHelpdesk(null)) {
            if(isDahsboard) {
                filePath = (new StringBuilder("..")).append(filSep).append("custom").append(filSep).append("widgets").append(filSep).append("DashBoard_").append(MDHThreadLocal.getHelpdesk()).append(filSep).append(module).toString();
            }
            else {
                filePath += "_"+MDHThreadLocal.getHelpdesk();
            }
        }

        File mkdir = new File(filePath);
        // The mkdirs result is not checked; if the folder cannot be made, the write below fails
        // and is caught.
        mkdir.mkdirs();
        
        // The name is cleaned only after the backslash strip and any module-specific renaming
        // above.
        fileName = SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName);
        File uploadedFile = new File((new StringBuilder(String.valueOf(filePath))).append(filSep).append(fileName).toString());

        int attIndex = 0;

        attIndex = fileName.lastIndexOf(".");
        String name = fileName;
        String ext = "";

        // The split is at the last dot: "report.v2.html" gives name "report.v2" and ext ".html"; a
        // name with no dot keeps ext "".
        if (attIndex != -1) {
            name = fileName.substring(0, attIndex);
            ext = fileName.substring(attIndex);
        }
        String fileName1 = fileName;
        int i = 1;
        // Tries name(1)ext, name(2)ext and so on until an unused name is found; overwriting
        // modules skip this.
        if (FileRename) {
            while (uploadedFile.exists()) {
                fileName1 = (new StringBuilder(String.valueOf(name))).append("(").append(i).append(")").append(ext).toString();
                uploadedFile = new File((new StringBuilder(String.valueOf(filePath))).append(filSep).append(fileName1).toString());
                i++;
            }
        }
        fileName = fileName1;

        try {
        	// Catalog and search-widget content was already cleaned in its own branch, so every
        	// other module is cleaned here, once.
        	if(!module.equals("incident") && !module.equals("serviceRequest")&& !module.equals("mergedRequest") && !module.equals("search_widget")) {
        		content = StringUtil.getInstance().getCleanHTML(content);
        	}
            if (!uploadedFile.exists()) {
                uploadedFile.createNewFile();
            }
            // FileWriter replaces any existing file content using the platform default charset.
            FileWriter fw = new FileWriter(uploadedFile.getAbsoluteFile());
            BufferedWriter bw = new BufferedWriter(fw);
            bw.write(content);
            bw.close();

            // Records the write with the request path, file name, size, folder, current user,
            // module and client IP.
            SDPAPIUtil.logFileIO(com.adventnet.iam.security.SecurityUtil.getRequestPath(request), fileName, uploadedFile.length(), filePath, (Long) ServiceDeskUtil.getInstance().getUserId(), module, SDPAPIUtil.getClientIP(request), true);

        } catch (Exception e) {
            // Errors are printed and swallowed, so the path below is returned even when no file
            // was written.
            e.printStackTrace();
        }
        // substring(2) drops the leading "..": "../custom/widgets/HomePage/Editor.html" becomes
        // "/custom/widgets/HomePage/Editor.html".
        return filePath.substring(2)+filSep+fileName1;
    }

    /**
     * Adds the helpdesk suffix, then deletes every regular file in the folder whose name starts
     * with "published" or equals fileName. The published files of all themes in that folder go,
     * not only the named theme's. Subfolders are left untouched.
     */
    public static void deleteThemeFile(String filePath, String fileName) {
    	if(!MDHSettings.getInstance().isDefaultHelpdesk(null)) {
    		filePath += "_"+MDHThreadLocal.getHelpdesk();
    	}
    	File directory = new File(filePath);
    	if(directory.exists()) {
    		File[] files = directory.listFiles();
    		if(null != files) {
    		for(int i=0; i< files.length; i++)
    		{
    			if(!files[i].isDirectory())
    			{
    				String file = files[i].getName();
    				if(file.startsWith("published") || file.equals(fileName)) {
    					files[i].delete();
    				}
    			}
    		}
    		}
    	}
    }
    
    
    // Deletes the files of the module's widget folder that are not listed in fileToPrevent.
    public static boolean preventfiles(String module, JSONObject fileToPrevent) {
        // Unlike SaveContent, paths here use the platform separator and have no "ssp_html_snippet"
        // branch, so that module falls into the dashboard branch.
        String filSep = System.getProperty("file.separator");
        String filePath = null;
        Boolean isDahsboard = false;
        if (module.equals("ssp_published") || module.equals("ssp_draft")) {
            filePath = (new StringBuilder("..")).append(filSep).append("custom").append(filSep).append("widgets").append(filSep).append("SSP").toString();
        } else if (module.equals("tech_published")) {
            filePath = (new StringBuilder("..")).append(filSep).append("custom").append(filSep).append("widgets").append(filSep).append("HomePage").toString();

        } else {
        	isDahsboard = true;
            filePath = (new StringBuilder("..")).append(filSep).append("custom").append(filSep).append("widgets").append(filSep).append("DashBoard").append(filSep).append(module).toString();
        }
        if(!MDHSettings.getInstance().isDefaultHelpdesk(null)) {
            if(isDahsboard) {
                filePath = (new StringBuilder("..")).append(filSep).append("custom").append(filSep).append("widgets").append(filSep).append("DashBoard_").append(MDHThreadLocal.getHelpdesk()).append(filSep).append(module).toString();
            }
            else {
                filePath += "_"+MDHThreadLocal.getHelpdesk();
            }
        }
        JSONObject filename = new JSONObject();
        try {
            // Keys are read as "0", "1", … up to length()-1, matching the consecutive indices
            // persistWidgetInfo builds, so a gap would leave later entries unread.
            for (int i = 0; i < fileToPrevent.length(); i++) {
                if (fileToPrevent.has("" + i)) {
                    String temp = null;
                    // getString("type") throws on an entry with no type; the catch then returns
                    // false before any deletion.
                    if (fileToPrevent.getJSONObject("" + i).getString("type").equals("Attach")) {

                        // Backslashes become "/" before the split, so
                        // "\custom\widgets\SSP\Editor(1).html" and
                        // "/custom/widgets/SSP/Editor(1).html" both keep "Editor(1).html".
                        String[] bits = fileToPrevent.getJSONObject("" + i).getString("url").replaceAll("\\\\", "/").split("/");// \\\\ is used to iterate in windows as well as Linux.
                        String lastOne = bits[bits.length - 1];
                        temp = lastOne;
                    }
                    if (fileToPrevent.getJSONObject("" + i).getString("type").equals("Editor")) {
                        String[] bits = fileToPrevent.getJSONObject("" + i).getString("url").replaceAll("\\\\", "/").split("/");// \\\\ is used to iterate in windows as well as Linux.
                        String lastOne = bits[bits.length - 1];
                        temp = lastOne;
                    }
                    if (temp != null) {
                        // filename works as a set of names to keep; only Attach and Editor widgets
                        // contribute, since plain URL widgets have no file.
                        filename.put(temp, "1");
                    }
                }
            }
            CommonUtil.getInstance();
            // The keep-set and folder go to CommonUtil.deleteDirectory, and its result is
            // returned.
            return CommonUtil.deleteDirectory(filePath, filename);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private String persistWidgetInfo(HttpServletRequest request, long userid, String view, String json) throws Exception {
        JSONObject new_configuration = new JSONObject(json);
        JSONObject diminfo = new_configuration.getJSONObject("diminfo");
        JSONObject urlinfo = new_configuration.getJSONObject("urlinfo");

        JSONObject externalWidgets = diminfo.getJSONObject("ExternalWidgets");
        JSONObject newExtURLInfo = urlinfo.getJSONObject("NewExtUrlInfo");
        JSONObject newExternalWidgets = diminfo.getJSONObject("NewExternalWidgets");

        JSONObject extUrlInfo = urlinfo.getJSONObject("ExtUrlInfo");
        JSONArray removedExternalWidgets = urlinfo.getJSONArray("RemovedExtUrlInfo");
        JSONObject defaultWidgets = diminfo.getJSONObject("DefaultWidgets");

        // widget and updextWidgetURLInfo are the same object, so writing the saved file's url and
        // dropping "content" changes extUrlInfo in place.
        Iterator it = extUrlInfo.keys();
        while (it.hasNext()) {
            String current_key = (String) it.next();
            JSONObject widget = extUrlInfo.getJSONObject(current_key);
            JSONObject updextWidgetURLInfo = extUrlInfo.getJSONObject(current_key);
            if (widget.get("type").equals("Editor") && widget.has("content")) {
             	updextWidgetURLInfo.put("url", SaveContent(request, widget.getString("content"), view, "Editor.html"));
            	updextWidgetURLInfo.remove("content");
            }
            // Putting an array back under its own key changes nothing; existing widgets keep their
            // ExternalWidgets entry under the old key until the rekey step below.
            if (externalWidgets.has(current_key)) {
                JSONArray newWidgetDimension = externalWidgets.getJSONArray(current_key);
                externalWidgets.put(current_key, (Object) newWidgetDimension);
                extUrlInfo.put(current_key, (Object) updextWidgetURLInfo);
            }
        }
        it = newExtURLInfo.keys();
        while (it.hasNext()) {
            String current_key = (String) it.next();
            // New widgets take the same Editor handling as existing ones before they are merged.
            JSONObject widget = newExtURLInfo.getJSONObject(current_key);
            JSONObject newWidgetURLInfo = newExtURLInfo.getJSONObject(current_key);
            if (widget.get("type").equals("Editor") && widget.has("content")) {
            	newWidgetURLInfo.put("url", SaveContent(request, widget.getString("content"), view, "Editor.html"));
            	newWidgetURLInfo.remove("content");
            }
            // Each new key must also exist in NewExternalWidgets or getJSONArray throws; the pair
            // is then merged under its temporary key.
            JSONArray newWidgetDimension = newExternalWidgets.getJSONArray(current_key);
            externalWidgets.put(current_key, (Object) newWidgetDimension);// Add it to the array  and also remove the New Widgets key while persisting
            extUrlInfo.put(current_key, (Object) newWidgetURLInfo);
        }
        diminfo.remove("NewExternalWidgets");
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        it = extUrlInfo.keys();
        JSONObject FilesToprevent = new JSONObject();
        // i numbers FilesToprevent entries "0", "1", … and keeps counting across both loops, as
        // preventfiles requires.
        int i = 0;
        while (it.hasNext()) {
            String current_key = (String) it.next();
            Row r = new Row("ExternalWidgetDetail");
            r.set("USERID", (Object) userid);
            r.set("VIEWNAME", (Object) view);
            r.set("URLINFO", (Object) extUrlInfo.get(current_key).toString());
            dobj.addRow(r);
            FilesToprevent.put("" + i++, (Object) extUrlInfo.getJSONObject(current_key));
        }
        // For SSP views, files referenced by other stored rows are also kept. The criteria are
        // ssp_draft together with the user-id comparison, ORed with every ssp_published row when
        // saving a draft, because draft and published widgets share the SSP folder.
        if("ssp_draft".equals(view) || "ssp_published".equals(view))
        {
            DataObject dobj1 = getSSPDataObjectFromCache();
            Criteria criteria = new Criteria(new Column("ExternalWidgetDetail", "VIEWNAME") , "ssp_draft",0);
            criteria = criteria.and(new Criteria(new Column("ExternalWidgetDetail", "USERID") , ServiceDeskUtil.getInstance().getUserId() , 1));
        	if("ssp_draft".equals(view)) {
        		criteria = criteria.or(new Criteria(new Column("ExternalWidgetDetail", "VIEWNAME") , "ssp_published" ,0));
        	}
            Iterator itr = dobj1.getRows("ExternalWidgetDetail",criteria);
            while(itr.hasNext())
            {
            	Row r = (Row) itr.next();
            	String urlInfo = (String) r.get("URLINFO");
            	FilesToprevent.put("" + i++, (Object) new JSONObject(urlInfo));
            }
        }
        // Unreferenced files are pruned before the new rows are inserted; the names to keep come
        // only from the JSON built above and the cached rows.
        preventfiles(view, FilesToprevent);
        // The DataObject returned by add carries the generated EXTWIDGETID values that the rekey
        // step reads.
        dobj = ResourcesUtil.getInstance().add(dobj);

        DataObject dobjRmdExtWidgets = DataAccessUtil.getInstance().constructDataObject();
        int removedExternalWidgetsCount = removedExternalWidgets.length();
        // Removed widgets are stored under view + "_rm", e.g. "DashboardView_12_rm", which
        // getUrlInfo returns as RemovedExtUrlInfo.
        for (i = 0; i < removedExternalWidgetsCount; i++) {
            Row r = new Row("ExternalWidgetDetail");
            r.set("USERID", (Object) userid);
            r.set("VIEWNAME", (Object) (view + '_'+"rm"));
            r.set("URLINFO", (Object) removedExternalWidgets.get(i).toString());
            dobjRmdExtWidgets.addRow(r);
        }

        dobjRmdExtWidgets = ResourcesUtil.getInstance().add(dobjRmdExtWidgets);

        //replace the temp key of extUrlInfo with the actual row id in the diminfo
        JSONObject dummyVsActualId = new JSONObject();
        it = extUrlInfo.keys();
        Iterator rowIt = dobj.getRows("ExternalWidgetDetail");

        JSONObject urlInfoToBeInsertedTmp = new JSONObject();
        JSONObject dimInfoToBeInsertedExternalTmp = new JSONObject();

        // Pairs ExtUrlInfo keys with inserted rows by position, relying on both following the
        // keys() order in which the rows were added. Example: keys "dummy1", "12" and rows 101,
        // 102 give {"dummy1": 101, "12": 102}.
        while (it.hasNext() && rowIt.hasNext()) {
            Row r = (Row) rowIt.next();
            String dummyKey = (String) it.next();
            urlInfoToBeInsertedTmp.put(r.get("EXTWIDGETID").toString(), (Object) extUrlInfo.optJSONObject(dummyKey));
            // opt returns null for a key with no dimensions, and org.json's put with a null value
            // leaves that id out.
            dimInfoToBeInsertedExternalTmp.put(r.get("EXTWIDGETID").toString(), externalWidgets.opt(dummyKey));
            dummyVsActualId.put(dummyKey, r.get("EXTWIDGETID"));
        }
        extUrlInfo = urlInfoToBeInsertedTmp;
        externalWidgets = dimInfoToBeInsertedExternalTmp;
        diminfo.put("ExternalWidgets", (Object) externalWidgets);
        dimInfoToBeInsertedExternalTmp = null;
        extUrlInfo = null;

        // Properties are stored inside DIMINFO as "props"; getWidgetsInfo moves them back out
        // under "properties".
        diminfo.put("props", (Object) new_configuration.getJSONObject("properties"));
        DataObject dimensionObject = DataAccessUtil.getInstance().constructDataObject();

        Row dimensionRow = new Row("WidgetDimensionDetail");
        dimensionRow.set("USERID", (Object) userid);
        dimensionRow.set("VIEWNAME", (Object) view);
        dimensionRow.set("DIMINFO", (Object) diminfo.toString());
        dimensionObject.addRow(dimensionRow);

        ResourcesUtil.getInstance().add(dimensionObject);

        //persist widget/view mapping if non-default SDP report or widget is added
        try {
            // Only dashboard views record report mappings. Each DefaultWidgets key is "<widgetId>"
            // or "<widgetId>_<reportId>". A failure here is logged and does not undo the rows
            // already saved.
            if (view.startsWith("DashboardView_")) {
                it = defaultWidgets.keys();
                while (it.hasNext()) {
                    String reportId = null;
                    // "DashboardView_12" gives view id "12".
                    String viewId = view.replace("DashboardView_", "");
                    String widgetId = (String) it.next();
                    if (widgetId.indexOf('_') != -1) {
                        // Only the first two parts are used: "4_17" gives widget 4 and report 17.
                        String[] ids = widgetId.split("_");
                        widgetId = ids[0];
                        reportId = ids[1];
                    }
                    /* Before adding, we need to check whether the widgetId is already present in the table for the give viewId */
                    DataObject reportsDObj = ManagerialDashBoardUtil.getInstance().getManagerialDashboardReportsDObj();
                    // With no cached mappings at all, nothing is inserted for any widget.
                    if (reportsDObj != null && !reportsDObj.isEmpty()) {
                        Criteria crit1 = new Criteria(new Column("DashboardViewToReportMapping", "DVDID"),
                        		(Object) viewId,  0);
                        Criteria crit2 = new Criteria(new Column("DashboardViewToReportMapping", "WIDGETID"),
                        		(Object) widgetId,  0);
                        Criteria crit3 = new Criteria(new Column("DashboardViewToReportMapping", "REPORTID"),
                        		(Object) reportId,  0);
                        // A mapping is inserted only when no row with this view, widget and report
                        // id exists yet, which prevents duplicates on every save.
                        Row reportRow = reportsDObj.getRow("DashboardViewToReportMapping", crit1.and(crit2).and(crit3));
                        if (reportRow == null) {/* The widget doesn't exist for the given viewId, hence it can be inserted */
                            DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
                            Row row = new Row("DashboardViewToReportMapping");
                            row.set("WIDGETID", (Object) widgetId);
                            row.set("DVDID", (Object) viewId);
                            // Report widgets get MODULEID 7. Others resolve widget id to module
                            // name, the name to its index in moduleNames, and that index to
                            // moduleIds; parseInt throws for a non-numeric widget id, which the
                            // catch below logs.
                            if (reportId != null) {
                                row.set("REPORTID", (Object) reportId);
                                row.set("MODULEID", (Object) 7l);
                            } else {
                                String moduleName = (String) ManagerialDashBoardUtil.getInstance().dashboardwidgetIdVsModuleName.get(Integer.parseInt(widgetId));
                                Number moduleId = (Number) ManagerialDashBoardUtil.getInstance().moduleIds.get(ManagerialDashBoardUtil.getInstance().moduleNames.indexOf(moduleName));
                                row.set("MODULEID", (Object) moduleId.longValue());
                            }
                            dObj.addRow(row);
                            ResourcesUtil.getInstance().add(dObj);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error in updating the DASHBOARDVIEWTOREPORTMAPPING table");
            ex.printStackTrace();
        }

        // The response reloads the saved layout through the cached read path rather than echoing
        // the input.
        String configuration = getWidgetsInfo(userid, view);
        JSONObject response = new JSONObject();
        response.put("configuration", (Object) new JSONObject(configuration));
        response.put("externalWidgetsIDMapping", (Object) dummyVsActualId);
        return response.toString();
    }

    /**
     * @return the ssUtil
     */
    public static synchronized SelfServiceUtil getInstance() throws Exception {
        if (ssUtil == null) {
            ssUtil = new SelfServiceUtil();
            defaultWidgetUserID = 0l;
        }
        return ssUtil;
    }

    @SuppressWarnings("unchecked")
	public JSONObject addWidgetEntryZC(String uniqueId, String title, String view) throws Exception {
        long userid = ServiceDeskUtil.getInstance().getUserId();
       
        JSONObject accessDetails = fileWidgetAccessIds.getJSONObject(uniqueId);
        
        String fileUploadedUserId = accessDetails.getString("userId");
        
        String loggedInUserId = ServiceDeskUtil.getInstance().getUserId().toString();
        
        if(!loggedInUserId.equals(fileUploadedUserId)) {
        	throw new UnauthorizedAccessException("You are not Authorized to access the file");
        }
        
        String url = accessDetails.getString("filePath");
        
        JSONObject zcWidget = new JSONObject();
        zcWidget.put("url", (Object)url);
        zcWidget.put("type", (Object) "Attach");
        zcWidget.put("title", (Object) title);
        
		String[] urlArr = url.split("/");
		// The last path segment becomes "filename": "/custom/widgets/SSP/a.html" gives "a.html".
		zcWidget.put("filename", urlArr[urlArr.length -1]);

		fileWidgetAccessIds.remove(uniqueId);

        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        //DataObject to insert the new external widget
        Row r = new Row("ExternalWidgetDetail");
        r.set("USERID", (Object) userid);
        r.set("VIEWNAME", (Object) view);
        r.set("URLINFO", (Object) zcWidget.toString());
        dobj.addRow(r);
        dobj = ResourcesUtil.getInstance().add(dobj);
        
        JSONObject response = new JSONObject();
        // The id comes from the inserted row, so the client learns the generated EXTWIDGETID; if
        // the insert returned no row, the response is an empty object.
        Iterator rowIt = dobj.getRows("ExternalWidgetDetail");
        if (rowIt.hasNext()) {
            Row row = (Row) rowIt.next();
            response.put("widgetId", (Object) row.get("EXTWIDGETID"));
            response.put("widgetTitle", (Object) title);
            response.put("url", (Object) url);
        }
        
        return response;
    }
    
    /**
     * Renames a widget and, when uniqueId is given, swaps its file for a pending upload. If no row
     * has widgetId, nothing is updated and the response still echoes the inputs with url "".
     */
    public JSONObject updateWidgetEntryZC(String uniqueId, String newTitle, String widgetId, String widgetFolder) throws Exception {    	
    	// widgetFolder becomes part of the delete path below, so it is cleaned first.
    	widgetFolder = SecurityUtil.getInstance().removeDirectoryTraversalChars(widgetFolder);
    	boolean updateTitleOnly = uniqueId==null; // when only title/view is updated and not the file
    	String  fileUrl ="" ;
    	SelectQuery query = new SelectQueryImpl(new Table("ExternalWidgetDetail"));
        Criteria idCriteria = new Criteria(new Column("ExternalWidgetDetail","EXTWIDGETID"),widgetId,0,false);
        query.addSelectColumn(Column.getColumn("ExternalWidgetDetail", "*"));
        query.setCriteria(idCriteria);
        DataObject dobj = ResourcesUtil.getInstance().get(query);
        
        if(dobj.containsTable("ExternalWidgetDetail")) {
        	Row row = dobj.getFirstRow("ExternalWidgetDetail");
        	
        	JSONObject urlInfo = new JSONObject(row.getString("URLINFO"));
        	
        	if(!updateTitleOnly) {
        		// The new file comes from the upload map; an unknown uniqueId throws here, before
        		// anything is changed.
        		String newFilepath = fileWidgetAccessIds.getJSONObject(uniqueId).getString("filePath");
        		String[] urlArr = newFilepath.split("/");
        		String newFilename = urlArr[urlArr.length -1];
        		String oldFilename = urlInfo.optString("filename");
        		
        		// Only an old .html or .htm file is deleted from disk; other attachment types stay
        		// in place.
        		if(oldFilename!=null && !oldFilename.equals("") && (oldFilename.endsWith(".html")||oldFilename.endsWith(".htm"))) {  /* only delete HTML file*/
					oldFilename = SecurityUtil.getInstance().removeDirectoryTraversalChars(oldFilename);
					String filePath = "";
					if(!MDHSettings.getInstance().isDefaultHelpdesk(null)) {
						filePath = ".."+File.separator+"custom"+File.separator+"widgets"+File.separator+"SSP_"+MDHThreadLocal.getHelpdesk()+File.separator+widgetFolder;
					}else {
						filePath = ".."+File.separator+"custom"+File.separator+"widgets"+File.separator+"SSP"+File.separator+widgetFolder;
					}
					File oldFile = new File(filePath+File.separator+oldFilename);
					if(oldFile.exists()) {
						oldFile.delete();
					}
				}
        		
        		urlInfo.put("url", newFilepath);
        		urlInfo.put("filename", newFilename);
        	}
        	
        	urlInfo.put("title", newTitle);
        	
        	row.set("URLINFO", urlInfo.toString());
        	
        	// updateRow marks the row changed in dobj, and ResourcesUtil then writes that change
        	// to the database.
        	dobj.updateRow(row);
        	ResourcesUtil.getInstance().update(dobj);
        	
        	// The response "url" holds only the file name, not the full path.
        	fileUrl = urlInfo.optString("filename");
        	if(!updateTitleOnly) {
        		// The upload entry is consumed only after the row is saved, so a failed update
        		// leaves it usable.
        		fileWidgetAccessIds.remove(uniqueId);
        	} 
        }
        
        JSONObject response = new JSONObject();
        response.put("widgetId", (Object)widgetId);
        response.put("widgetTitle", (Object)newTitle);
        response.put("url", (Object) fileUrl);
        
        return response;
    }
    
    /**
     * Deletes a widget row, then its HTML file. The row is read first because its filename and
     * view decide which file and folder; the delete runs even when no row was found.
     */
    public JSONObject deleteWidgetEntryZC(String widgetId) throws Exception {
    	String fileToDelete = "";
    	String viewName = "";
    	SelectQuery query = new SelectQueryImpl(new Table("ExternalWidgetDetail"));
        Criteria idCriteria = new Criteria(new Column("ExternalWidgetDetail","EXTWIDGETID"),widgetId,0,false);
        query.addSelectColumn(Column.getColumn("ExternalWidgetDetail", "*"));
        query.setCriteria(idCriteria);
        DataObject dobj = ResourcesUtil.getInstance().get(query);
        if(dobj.containsTable("ExternalWidgetDetail")) {
        	Row row = dobj.getFirstRow("ExternalWidgetDetail");
        	JSONObject urlInfo = new JSONObject(row.getString("URLINFO"));
        	fileToDelete = urlInfo.optString("filename");
        	viewName = row.getString("VIEWNAME");
        }
        
        ResourcesUtil.getInstance().delete(idCriteria);
        
        if(fileToDelete != null && !fileToDelete.equals("") && (fileToDelete.endsWith(".html") || fileToDelete.endsWith(".htm"))) {
        	fileToDelete = SecurityUtil.getInstance().removeDirectoryTraversalChars(fileToDelete);
        	String filePath = ".."+File.separator+"custom"+File.separator+"widgets"+File.separator+"SSP";
        	// Only snippet widgets use a subfolder; other views use the SSP folder.
        	if ("ssp_html_snippet".equals(viewName)) {
        		long deskId = MDHThreadLocal.getHelpdesk();
            	if(!MDHSettings.getInstance().isDefaultHelpdesk(null)) {
            		// Matches where SaveContent writes snippets: desk 3 gives
            		// ../custom/widgets/SSP_3/HtmlSnippet_3.
            		filePath = filePath + "_" +deskId + File.separator+"HtmlSnippet_"+deskId;
            	}else {
            		filePath = filePath + File.separator + "HtmlSnippet";
            	}
        	}
        	File oldFile = new File(filePath+File.separator+fileToDelete);
        	if(oldFile.exists()) {
        		oldFile.delete();
        	}
        }
        
        JSONObject response = new JSONObject();
        response.put("widgetId", (Object)widgetId);
        
        return response;
    }
    
    /**
     * Returns every Attach widget of the "ssp_published" view, for all users, keyed by EXTWIDGETID
     * string; other types are skipped.
     */
    public JSONObject fetchWidgets() throws Exception { //it is always ssp_published view
        String view = "ssp_published";
        DataObject dobj = getSSPDataObjectFromCache();

        Criteria criteria = new Criteria(new Column("ExternalWidgetDetail", "VIEWNAME"), (Object) view, 0);
        Iterator itr = dobj.getRows("ExternalWidgetDetail", criteria);
        int i = 0;
        JSONObject response = new JSONObject();

        while (itr.hasNext()) {
            Row r = (Row) itr.next();
            String urlInfo = (String) r.get("URLINFO");
            JSONObject info = new JSONObject(urlInfo);

            String type = info.optString("type");
            if("Attach".equals(type))
            {
                String wid = r.get("EXTWIDGETID").toString();
                response.put("" + wid, (Object) (new JSONObject(urlInfo)));
            }
        }
        
        return response;
    }
    
  /**
   * Returns {"title": …} for a widget of the "ssp_published" view. The id must exist in that view,
   * since getRow gives null otherwise and row.get then fails; getString throws if the title is
   * missing.
   */
  public JSONObject fetchWidgetName(Long widId) throws Exception { //it is always ssp_published view
        String view = "ssp_published";
        DataObject dobj = getSSPDataObjectFromCache();

        Criteria criteria = new Criteria(new Column("ExternalWidgetDetail", "VIEWNAME"), (Object) view, 0);
        criteria = criteria.and(new Criteria(new Column("ExternalWidgetDetail","EXTWIDGETID"),widId,0));
        Row row =  dobj.getRow("ExternalWidgetDetail", criteria);
        String urlInfo = (String) row.get("URLINFO");
        JSONObject info = new JSONObject(urlInfo);
        return new JSONObject().put("title", info.getString("title")) ;
    }


    /**
     * Returns "{}" when no layout is stored. Otherwise it returns {diminfo without props, urlinfo
     * from getUrlInfo, properties}, the shape persistWidgetInfo accepts. getJSONObject("props")
     * throws when a stored DIMINFO lacks "props".
     */
    public String getWidgetsInfo(long userid, String view) throws Exception {
        String dimensions = getDimensionInfo(userid, view);
        if (dimensions.length() == 0) {
            return "{}";
        }

        JSONObject urlinfo = getUrlInfo(userid, view);
        JSONObject diminfo = new JSONObject(dimensions);

        JSONObject properties = diminfo.getJSONObject("props");
        diminfo.remove("props");

        JSONObject response = new JSONObject();
        response.put("diminfo", (Object) diminfo);
        response.put("urlinfo", (Object) urlinfo);
        response.put("properties", (Object) properties);

        return response.toString();
    }

    /**
     * Reads the shared layout stored under defaultWidgetUserID.
     */
    public String getWidgetsInfo(String view) throws Exception {
        return getWidgetsInfo(defaultWidgetUserID, view);
    }

    /**
     * Clears both the dimension rows and the widget rows, including "_rm" rows; for views other
     * than "ssp_draft" the dimension delete covers all users.
     */
    public void removeWidgetInfo(long userid, String view) throws Exception {
        removeDimensionInfo(userid, view);
        removeUrlInfo(userid, view);
    }

    public String saveConfiguration(HttpServletRequest request, String view, String json) throws Exception {
        return saveConfiguration(request, defaultWidgetUserID, view, json);
    }

    /**
     * updateAttachURLs must run before removeWidgetInfo, because it looks up the urls of existing
     * widgets by their stored EXTWIDGETID. The delete must precede persistWidgetInfo so the view
     * is replaced rather than duplicated.
     */
    public String saveConfiguration(HttpServletRequest request, long userid, String view, String json) throws Exception {
        json = updateAttachURLs(json);
        removeWidgetInfo(userid, view);
        return persistWidgetInfo(request, userid, view, json);
    }

    
  //update the file URLs to the persisted ones in the configuration JSON
    private String updateAttachURLs(String json) throws Exception {
        JSONObject config = new JSONObject(json);
        JSONObject urlinfo = config.getJSONObject("urlinfo");
        JSONObject extUrlInfo = urlinfo.getJSONObject("ExtUrlInfo");
        Iterator it = extUrlInfo.keys();
        
        while(it.hasNext()) {
            String widgetId = (String) it.next();
            JSONObject widget = extUrlInfo.getJSONObject(widgetId);
            String widgetType = widget.getString("type");
            boolean isUpdated = false;
            if("Attach".equals(widgetType) || "Editor".equals(widgetType))
            {
            	 if(widget.has("id")) {
                 	String uniqueId = widget.get("id").toString();
                 	
                 	if(fileWidgetAccessIds.has(uniqueId)) {
                 		if(uniqueId.indexOf("-")!=-1) {
                 			String filePath = fileWidgetAccessIds.getJSONObject(uniqueId).getString("filePath");
                 			widget.put("url", filePath);
                 		} else {
                 			widget.put("url", fileWidgetAccessIds.getString(uniqueId));
                 		}
                 		fileWidgetAccessIds.remove(uniqueId);
                 		isUpdated = true;
                 	}
                 	widget.remove("id");
                 }
            	
                if (widgetId.startsWith("dummy") || isUpdated) {
                    continue;
                }

                DataObject dobj = getSSPDataObjectFromCache();
                Criteria viewCriteria = new Criteria(new Column("ExternalWidgetDetail", "EXTWIDGETID"), (Object) widgetId, 0, false);
                Iterator itr = dobj.getRows("ExternalWidgetDetail", viewCriteria);

                if (itr.hasNext()) {
                    Row r = (Row) itr.next();
                    String urlInfo = (String) r.get("URLINFO");
                    String widgetUrl = (new JSONObject(urlInfo)).getString("url");
                    widget.put("url", (Object) widgetUrl);
                }
            }
        }
        return config.toString();
    }

 // TO save the properties.
    public void saveNumberOfColumns(Long userid, String view, int max_cols, int min_height) throws Exception{

        JSONObject properties = new JSONObject();
        JSONObject propJson = new JSONObject();
        propJson.put("max_cols", max_cols);
        propJson.put("min_height", min_height);
        properties.put("props", propJson);
        DataObject dimensionObject = DataAccessUtil.getInstance().constructDataObject();

        Row dimensionRow = new Row("WidgetDimensionDetail");
        dimensionRow.set("USERID", (Object) userid);
        dimensionRow.set("VIEWNAME", (Object) view);
        dimensionRow.set("DIMINFO", (Object) properties.toString());
        dimensionObject.addRow(dimensionRow);

        ResourcesUtil.getInstance().add(dimensionObject);
    }
    
    /**
     * True only when the user's stored DIMINFO has a key besides "props": {"props": …} gives
     * false, and {"props": …, "ExternalWidgets": …} gives true. Unlike getDimensionInfo,
     * "tech_published" is not widened to all users, and any exception yields false.
     */
    public boolean isDimensionInfoExist(Long userId,String view) throws Exception
    {   
    	boolean hasDimensionInfo = false;
    	try{
        DataObject dobj = getWidgetDimensionDObjFromCache();

        Criteria useridCriteria = new Criteria(new Column("WidgetDimensionDetail", "USERID"), (Object) userId, 0);
        Criteria viewCriteria = new Criteria(new Column("WidgetDimensionDetail", "VIEWNAME"), (Object) view, 0);
        Row dimensionRow = dobj.getRow("WidgetDimensionDetail", useridCriteria.and(viewCriteria));
        boolean hasCustomization = dimensionRow != null;
        if(hasCustomization ) {
        	JSONObject dimensionJSON = new JSONObject((String)dimensionRow.get("DIMINFO"));
        	int size = dimensionJSON.length();

        	if (dimensionJSON.has("props")) {
        		if(size > 1 )
        			hasDimensionInfo = true;
        	}else if(size > 0){
        		hasDimensionInfo = true;
        	}
        }}catch(Exception ee) {ee.printStackTrace();}
    	return hasDimensionInfo;
    }
        
  /**
   * Returns "props.max_cols" from the stored layout, or 2 when no layout or value exists.
   */
  public int getNumberOfColumnsForView(Long userId, String view) throws Exception {
    	
        String dimensionInfo = getDimensionInfo(userId, view);
        int numberOfColumns = 2; // default
        if (dimensionInfo.length() == 0) {
            return numberOfColumns;
        }

        JSONObject dimensionJSON = new JSONObject(dimensionInfo);
        if (dimensionJSON.has("props")) {
            JSONObject properties = dimensionJSON.getJSONObject("props");
            if (properties.has("max_cols")) {
                numberOfColumns = properties.getInt("max_cols");
            }
        }
        return numberOfColumns;
    }
  
  /**
   * Returns "props.min_height", or 300 when no layout or value exists.
   */
  public int getDashboardMinHeight(Long userId, String view) throws Exception {
    	
      String dimensionInfo = getDimensionInfo(userId, view);
            int minheight = 300; // default
            if (dimensionInfo.length() == 0) {
                return minheight;
            }

      JSONObject dimensionJSON = new JSONObject(dimensionInfo);
            if (dimensionJSON.has("props")) {
          JSONObject properties = dimensionJSON.getJSONObject("props");
                if (properties.has("min_height")) {
                    minheight = properties.getInt("min_height");
                }
            }
            return minheight;
    }
    
    public int getExternalWidgetCount(long userId, String dashboardViewName) throws Exception {
        return getUrlInfoForDashboard(userId, dashboardViewName).length();
    }

    /**
     * Returns -1 when no layout is stored, 0 when DefaultWidgets is absent or JSON null, otherwise
     * its key count, e.g. {"4": …, "5_17": …} gives 2.
     */
    public int getDefaultAndCustomWidgetsCount(long userId, String dashboardViewName) throws Exception {
        String diminfoString = getDimensionInfo(userId, dashboardViewName);
        if (diminfoString.length() == 0) {
            return -1;
        }
        JSONObject diminfoJSON = new JSONObject(diminfoString);
        if (diminfoJSON.isNull("DefaultWidgets")) {
            return 0;
        }
        JSONObject defaultWidgets = diminfoJSON.getJSONObject("DefaultWidgets");
        return defaultWidgets.length();
    }
    
}
