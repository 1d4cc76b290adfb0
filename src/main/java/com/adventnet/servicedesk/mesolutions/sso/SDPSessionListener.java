/*
 * Cleans up after a servlet session ends: for a technician it drops the user's cached views and
 * availability status, logs the user out of single sign-on when that is enabled, then removes the
 * session's ticket and, if the plugin server is enabled, calls its logout URL with that ticket.
 * Only the sign-on logout has its own catch; any other exception ends the remaining steps and is
 * only logged.
 */
package com.adventnet.servicedesk.mesolutions.sso;

import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.externalcache.ExternalCacheUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.common.AESessionListener;
import com.calvodex.servicedesk.utils.DCUtil;
import com.calvodex.servicedesk.utils.TechnicianAvailabilityUtil;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;

import java.net.URLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSessionEvent;

public class SDPSessionListener extends AESessionListener
{

	private static Logger logger = Logger.getLogger(SDPSessionListener.class.getName());

	public void sessionDestroyed(HttpSessionEvent se)
	{
		String sessId = se.getSession().getId();
		try
		{
			// The userID attribute must be present here; a missing one makes toString fail, and
			// the outer catch then skips every later step.
			if (ServiceDeskUtil.getInstance().getUserType(Long.parseLong(se.getSession().getAttribute("userID").toString())).equals("Technician"))
			{
				ExternalCacheUtil.removeUserSpecificViewsFromExternalCache(se.getSession().getAttribute("userID").toString());
			}
			// Deleting technician availability status
			Long userID = (Long) se.getSession().getAttribute("userID");
			String userType = HdServiceDeskUtil.getInstance().getUserType(userID);
			if (userID != null && userType != null && ("Technician".equals(userType) || MDHSettings.getInstance().isPortalTechnicianInAnyHelpdesk(userID)))
			{
				TechnicianAvailabilityUtil.getInstance().deleteTechAvailabilityStatus(userID);
			}
			logger.log(Level.FINE,"userID inside sdpsessionlistener : "+userID);
			try {
				// Boolean.valueOf gives false for a null or non-"true" setting, so no logout is
				// tried then; a failed logout is logged without stopping the ticket cleanup below.
				Boolean isSSOEnabledFromDB = Boolean.valueOf(ConfigurationInterface.getConfigDetails("isSSOEnabled"));
				if(isSSOEnabledFromDB) {
					ConfigurationInterface.getInstance().logoutZROPUser(userID);
				}
			}
			catch (Exception exception) {
				logger.log(Level.SEVERE, "Exception in Analytics Plus SSO logout of SDPSessionListener", exception);
			}
			String ticketId = SDPAuthenticationUtil.getInstance().removeSession(sessId);
			// With no ticket returned, no plugin logout is sent.
			if (ticketId != null)
			{
				// For ticket 42 the path becomes
				// /logout.do?action=dcpluginlogout&integrationMode=true&ticket=42, which is
				// appended to the plugin servlet URL.
				StringBuffer urlString = new StringBuffer("/logout.do");
				urlString.append("?");
				urlString.append("action=dcpluginlogout");
				urlString.append("&");
				urlString.append("integrationMode=true");
				urlString.append("&");
				urlString.append("ticket=").append(ticketId);
				boolean isDCSeverAndPluginEnabled =DCCommonUtil.getInstance().isDCSeverAndPluginEnabled();
				if(isDCSeverAndPluginEnabled) {
					DCUtil.resetDCMenuMap();
					String servletUrl =DCCommonUtil.getInstance().getDCPluginServletURL(); 
					servletUrl = servletUrl + urlString;
					URLConnection uc = DCCommonUtil.getInstance().createSDPURLConnection(servletUrl,"UTF-8",true,true,true,"");
					uc.connect();
					// Asking for the input stream sends the request and waits for the response.
					uc.getInputStream();
				}
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE,"Exception in sessionDestroyed() of SDPSessionListener : "+e.getMessage());
		}

	}

}
