Not a layout definition
