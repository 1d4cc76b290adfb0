/*
 * Keeps dashboard pages consistent around saves and deletes. Before an add, last_updated_time is
 * copied from created_time. After a delete, it pulls the htmlViewId values out of the removed
 * page's structure and deletes widget entries that no stored page matches. After an add or update
 * that turns is_selected on, unselectOtherPages makes this the selected page. After any update or
 * delete that is not a convenience operation, the old preview image file is deleted.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.home.util.SelfServiceUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.handlerimpl.CreatorDashboardHandler;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class CreatorDashboardListener implements EntityListener{

    @Override
    public void beforeDBEvent(EntityEvent event)throws Exception{

        if (event.request.operation.equals(EntityOperation.ADD)) 
        {
            event.new_beanobj.put("last_updated_time", (Object) event.new_beanobj.get("created_time"));
        }
    }

    @Override
    public void afterDBEvent(EntityEvent event)throws Exception{

        boolean isAddOper = EventType.ADD.equals(event.getType());
        boolean isDelOper = EventType.DELETE.equals(event.getType());
        // Adds read the id from the input bean object; updates and deletes use the request's
        // entity id.
        Long entityId = isAddOper ? event.request.inputData.getBeanObjectInInput().optLong("id") : event.request.entityId;

        if(isDelOper)
        {
            String content = event.old_ro_beanobj.optString("structure");

            List<String> selViewIdList = new ArrayList<>();
            // Splitting on htmlViewId=" and dropping the first piece leaves one piece per id. For
            // example, <div htmlViewId="w1"> gives the piece w1"> , which is cut at the first
            // quote to w1. A structure with no such attribute leaves no pieces.
            ArrayList<String> snippets = new ArrayList<>(Arrays.asList(content.split("htmlViewId=\"")));
            snippets.remove(0);
            for(Iterator ite = snippets.iterator(); ite.hasNext();)
            {
                String snippet = ite.next().toString();
                snippet = snippet.substring(0, snippet.indexOf("\""));

                // When the lookup over the remaining pages returns no CreatorDashboard rows, the
                // widget entry for that id is deleted.
                Criteria snippetSelectedCri = new Criteria(Column.getColumn("CreatorDashboard", "STRUCTURE"), "htmlViewId=\""+snippet+"\"", 12, false);

                DataObject dobj = DataAccessUtil.getInstance().get("CreatorDashboard", snippetSelectedCri);

                if(!dobj.containsTable("CreatorDashboard"))
                    SelfServiceUtil.getInstance().deleteWidgetEntryZC(snippet);
            }
        }
        else {

            boolean inputSelected = event.new_beanobj.optBoolean("is_selected");
            boolean alreadySelected = isAddOper ? false : event.old_ro_beanobj.optBoolean("is_selected");
            // This is true only when the page ends up selected but was not before; an add counts
            // as previously unselected, so re-saving an already selected page does nothing.
            boolean changeSelected = inputSelected ? (!alreadySelected) : false;
            if (changeSelected)  //If trying to select this draft page
            {
                unselectOtherPages(entityId, event.request.userId);
            }
        }
        if(event.request.convenienceOperationName == null && !isAddOper)
        {
            String fileToDelete = event.old_ro_beanobj.optString("preview_file");
            // The stored name passes through removeDirectoryTraversalChars before it is joined to
            // the preview images path.
            fileToDelete = SecurityUtil.getInstance().removeDirectoryTraversalChars(fileToDelete);
            if(fileToDelete !=null && !fileToDelete.equals(""))
            {
                String filePath = CreatorDashboardHandler.getPreviewImagesPath();
                File oldFile = new File(filePath+File.separator+fileToDelete);
                if(oldFile.exists())
                {
                    oldFile.delete();
                }
            }
        }
    }

    /**
     * Loads the page to keep and the currently selected page into one DataObject and saves both
     * changes in one update, after setting ZC_BUILDER_ENABLED and dropping this helpdesk's
     * zcRequesterHompage entry.
     */
    void unselectOtherPages(Long pageToPreserve, Long updateBy) throws Exception{
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("ZC_BUILDER_ENABLED" , "HOMEPAGE_CONFIG", "true");//NO I18n
        String helpdeskId = String.valueOf(MDHThreadLocal.getHelpdesk());
        ServiceDeskUtil.zcRequesterHompage.remove(helpdeskId);//NO I18n
        String tableName = "CreatorDashboard";
        Criteria selectedCri = new Criteria(Column.getColumn(tableName, "ISSELECTED"),true, 0,false);//NO I18n
        Criteria toSelectCri = new Criteria(Column.getColumn(tableName, "ID"), pageToPreserve, 0,false);
        Criteria allCri = selectedCri.or(toSelectCri);

        Criteria unselectCri = new Criteria(Column.getColumn(tableName, "ID"), pageToPreserve, 1,false);
        unselectCri = unselectCri.and(new Criteria(Column.getColumn(tableName, "ISSELECTED"),true, 0,false));//NO I18n

        DataObject dobj = DataAccessUtil.getInstance().get(tableName, allCri);
        Row toSelectPage = dobj.getRow(tableName, toSelectCri);
        // When no other page is selected, this row is null and only the kept page changes.
        Row toUnselectPage = dobj.getRow(tableName, unselectCri);
        Long updateTime = System.currentTimeMillis();
        if(toUnselectPage !=null)
        {
            toUnselectPage.set("ISSELECTED", Boolean.valueOf(false));
            toUnselectPage.set("LASTUPDATEDTIME", updateTime);
            toUnselectPage.set("LASTUPDATEDBY", updateBy);
        }
        toSelectPage.set("ISSELECTED", Boolean.valueOf(true));
        // The kept page gets a last-updated time one millisecond later than the unselected page.
        toSelectPage.set("LASTUPDATEDTIME", updateTime+1l);
        toSelectPage.set("LASTUPDATEDBY", updateBy);
        ResourcesUtil.getInstance().update(dobj);
    }


}
