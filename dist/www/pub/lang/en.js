// Placeholder language file.
var LANG = {};
