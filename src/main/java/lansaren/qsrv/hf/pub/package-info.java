/**
 * Subscription filters and the instrument types they select. JAXB binds this package's classes
 * by field, so the fields marked XmlTransient stay out of the XML form.
 */
@XmlAccessorType (XmlAccessType.FIELD)
package lansaren.qsrv.hf.pub;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
