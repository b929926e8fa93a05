/*
 * Holds a support chat profile's settings as public fields with matching getters and setters, so
 * callers may read or write either way; no method checks, converts or defaults a value. Being
 * Serializable, the whole profile, including the queues list, can be written out with Java
 * serialization.
 */
package com.milatro.messaging;

import core.messaging.tasks.QueueInfo;

import java.io.Serializable;
import java.util.List;

public class ChatProfile implements Serializable {
    public String background;
    public String businessHour;
    public String businessHourId;
    /**
     * Read through isEnabledBusinessHour; nothing in this class ties it to businessHour or
     * businessHourId, so each of the three is set on its own.
     */
    public boolean enabledBusinessHour;
    public String id;
    public boolean isAutoCreateTicket;
    public String language;
    public String logoUrl;
    public int numberOfAgents;
    public String popupAnswerUrl;
    public String portalId;
    public int projectId;
    /**
     * Java serialization writes this list and its QueueInfo elements with the profile, so they
     * must be serializable whenever the list is non-null; setQueues keeps the very list passed in.
     */
    public List<QueueInfo> queues;

    public String getBackground() {
        return this.background;
    }

    public String getBusinessHour() {
        return this.businessHour;
    }

    public String getBusinessHourId() {
        return this.businessHourId;
    }

    public String getId() {
        return this.id;
    }

    public String getLanguage() {
        return this.language;
    }

    public String getLogoUrl() {
        return this.logoUrl;
    }

    public int getNumberOfAgents() {
        return this.numberOfAgents;
    }

    public String getPopupAnswerUrl() {
        return this.popupAnswerUrl;
    }

    public String getPortalId() {
        return this.portalId;
    }

    public int getProjectId() {
        return this.projectId;
    }

    public List<QueueInfo> getQueues() {
        return this.queues;
    }

    /**
     * The field name starts with "is", but the accessors are isAutoCreateTicket and
     * setAutoCreateTicket, so JavaBeans-style tools see a property named autoCreateTicket.
     */
    public boolean isAutoCreateTicket() {
        return this.isAutoCreateTicket;
    }

    public boolean isEnabledBusinessHour() {
        return this.enabledBusinessHour;
    }

    public void setAutoCreateTicket(boolean isAutoCreateTicket) {
        this.isAutoCreateTicket = isAutoCreateTicket;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public void setBusinessHour(String businessHour) {
        this.businessHour = businessHour;
    }

    public void setBusinessHourId(String businessHourId) {
        this.businessHourId = businessHourId;
    }

    public void setEnabledBusinessHour(boolean enabledBusinessHour) {
        this.enabledBusinessHour = enabledBusinessHour;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public void setNumberOfAgents(int numberOfAgents) {
        this.numberOfAgents = numberOfAgents;
    }

    public void setPopupAnswerUrl(String popupAnswerUrl) {
        this.popupAnswerUrl = popupAnswerUrl;
    }

    public void setPortalId(String portalId) {
        this.portalId = portalId;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public void setQueues(List<QueueInfo> queues) {
        this.queues = queues;
    }
}
