/*
 * Maps one LDAP entry to an OperationDataSetDto. It copies the name and description and converts
 * the OperationList attribute into OperationElement constants.
 */
package esa.egos.edds.ldap.mappers;

import esa.egos.edds.common.Utility;
import esa.egos.edds.ldap.dto.OperationDataSetDto;
import esa.egos.edds.model.OperationElement;

import java.util.ArrayList;
import java.util.List;

import org.springframework.ldap.core.ContextMapper;
import org.springframework.ldap.core.DirContextAdapter;

public class OperationDataSetContextMapper implements ContextMapper<OperationDataSetDto> {

	@Override
	public OperationDataSetDto mapFromContext(Object ctx) {
		DirContextAdapter context = (DirContextAdapter) ctx;
		
		OperationDataSetDto operationSet = new OperationDataSetDto();

		String commonName = context.getStringAttribute("cn");
		if (commonName != null) {
			operationSet.setOperationSetName(commonName);
		}

		String description = context.getStringAttribute("GenericDescription");
		if (description != null) {
			operationSet.setDescription(description);
		}

		String operations = context.getStringAttribute("OperationList");
		if (operations != null) {
			List<String> operationListStr = Utility.getLdapList(operations);
			// An ArrayList keeps the stored order and any repeated names, unlike the HashSet used
			// for user operation lists.
			List<OperationElement> operationElemList = new ArrayList<OperationElement>();
			for (String element: operationListStr) {
                // Each name must match an OperationElement constant exactly; otherwise valueOf
                // throws IllegalArgumentException and no DTO is returned.
                operationElemList.add(OperationElement.valueOf(element));
			}
			operationSet.setOperationList(operationElemList);			
		}			

		return operationSet;
	}

}
