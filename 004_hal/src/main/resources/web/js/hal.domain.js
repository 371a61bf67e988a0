// An input for a value of a domain, as UtilitiesForm.buildDomainJSON describes domains: a select
// for categorical and Boolean domains, a text field otherwise.
function domainInput(name, domain, value) {
	if (value == null && domain.hasDefaultValue) {
		value = domain.defaultValue;
	}
	if (domain.type == 'CATEGORICAL' || domain.type == 'BOOLEAN') {
		var select = $(selectField(name, domain.type == 'BOOLEAN' ? ['true', 'false'] : domain.values));
		select.val(value == null ? '' : String(value));
		return $('<div>').append(select).html();
	}
	var bounds = domain.type.match(/INTERVAL/) ? ' ' + (domain.isLowerBoundOpen ? '(' : '[') + domain.lowerBound + ', ' + domain.upperBound
			+ (domain.isUpperBoundOpen ? ')' : ']') : '';
	return '<input type="text" size="20" name="' + name + '" value="' + escapeHtml(value) + '">' + escapeHtml(bounds);
}
