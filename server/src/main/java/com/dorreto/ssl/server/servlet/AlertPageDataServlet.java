package com.dorreto.ssl.server.servlet;

import com.dorreto.ssl.server.controller.CertificateMonitoringController;
import com.dorreto.ssl.server.service.alert.CertAlertPageService;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the data of the ssl-alert page: the alert page JSON for the link's token and e-mail,
 * built from all snapshots of the last scan. The link comes from an e-mail, so no login is asked.
 */
public class AlertPageDataServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String json = CertAlertPageService.getInstance().renderAlertPage(request.getParameter("token"),
                request.getParameter("email"), CertificateMonitoringController.getInstance().getAllSnapshots());
        response.setContentType("application/json; charset=UTF-8");
        response.getWriter().write(json);
    }
}
