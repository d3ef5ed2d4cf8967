package components.common.widget;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Service widget of a device (service status).
 */
@XmlRootElement
public class ServiceWidgetData extends WidgetData {
}
