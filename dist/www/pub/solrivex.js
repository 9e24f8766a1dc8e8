// Placeholder for the browser chat client: the server appends the client settings to BL, SD and L.
var BL = {}, SD = {}, L = {};
