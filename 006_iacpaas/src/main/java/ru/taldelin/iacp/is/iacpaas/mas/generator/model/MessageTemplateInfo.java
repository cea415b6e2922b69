package ru.taldelin.iacp.is.iacpaas.mas.generator.model;

import java.util.Date;

import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * A message template as the Velocity templates read it. Two infos of the same template
 * inforesource are equal, so a template used by several blocks is generated once.
 */
public class MessageTemplateInfo {
    private final Date date;
    private final String description;
    private final String internalName;
    private final String folder;
    private final IInforesource inforesource;

    public MessageTemplateInfo(Date date, String description, String internalName, String folder, IInforesource inforesource) {
        this.date = date;
        this.description = description;
        this.internalName = internalName;
        this.folder = folder;
        this.inforesource = inforesource;
    }

    public Date getDate() {
        return date;
    }

    public String getDescription() {
        return description;
    }

    public String getInternalName() {
        return internalName;
    }

    /** Folder of the template inforesource, as Message.Creator looks it up. */
    public String getFolder() {
        return folder;
    }

    /**
     * Name of the template as Message.Creator takes it: the inforesource's name in its folder
     * without the "Шаблон " the platform puts before it.
     */
    public String getShortName() throws StorageException {
        String name = inforesource.getName();
        return name.startsWith("Шаблон ") ? name.substring("Шаблон ".length()) : name;
    }

    public String getShortClassName() {
        return internalName + "Message";
    }

    public String getCreatorFieldName() {
        return Character.toLowerCase(internalName.charAt(0)) + internalName.substring(1) + "ResultMessage";
    }

    public IInforesource getInforesource() {
        return inforesource;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MessageTemplateInfo
                && ((IInforesourceInt) inforesource).getId() == ((IInforesourceInt) ((MessageTemplateInfo) o).inforesource).getId();
    }

    @Override
    public int hashCode() {
        return Long.hashCode(((IInforesourceInt) inforesource).getId());
    }
}
