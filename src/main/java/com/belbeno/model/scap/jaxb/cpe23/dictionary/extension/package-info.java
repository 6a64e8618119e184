/**
 * CPE 2.3 dictionary extension (cpe23-item), carried in the xsd:any content of a CPE dictionary item.
 */
@XmlSchema(namespace = "http://scap.nist.gov/schema/cpe-extension/2.3", elementFormDefault = XmlNsForm.QUALIFIED)
package com.belbeno.model.scap.jaxb.cpe23.dictionary.extension;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
