#!/usr/bin/env python3
"""Stand-in for a Coraid shelf's serial console, for trying and testing the monitor without a shelf.

It opens a pseudo-terminal, keeps both its ends open so that the monitor can close and reopen
the port on every run, and links the terminal at LINK. There it answers as the console does:
a bare newline gets "password: " until PASSWORD arrives, then the prompt "SR shelf SHELF> ";
`shelf` answers SHELF; `list -l` and `when` answer with the two parts of the file STATE
(the `list -l` lines, a blank line, the `when` lines), read again at each command;
`exit` logs out. Every line it writes ends in CR LF and every answer ends with the prompt.

Usage: coraid_shelf.py LINK PASSWORD SHELF STATE
"""
import os
import signal
import sys
import tty

link, password, shelf, state = sys.argv[1:5]
prompt = "SR shelf %s> " % shelf


def state_part(number):
    with open(state) as f:
        parts = f.read().split("\n\n", 1) + [""]
    return "".join(line + "\r\n" for line in parts[number].splitlines())


def answer(command, logged_in):
    """Return the text written back for one command line, and whether the user is logged in."""
    if not logged_in:
        if command == password:
            return "\r\n" + prompt, True
        return "\r\npassword: ", False
    if command == "exit":
        return "", False
    output = ""
    if command == "shelf":
        output = shelf + "\r\n"
    elif command in ("list -l", "when"):
        output = state_part(0 if command == "list -l" else 1)
    return "\r\n" + output + prompt, True


master, slave = os.openpty()
tty.setraw(slave)
if os.path.lexists(link):
    os.remove(link)
os.symlink(os.ttyname(slave), link)
signal.signal(signal.SIGTERM, lambda signum, frame: sys.exit(0))
try:
    logged_in = False
    pending = b""
    while True:
        pending += os.read(master, 512)
        while b"\n" in pending:
            line, pending = pending.split(b"\n", 1)
            text, logged_in = answer(line.decode(errors="replace").strip("\r"), logged_in)
            os.write(master, text.encode())
finally:
    os.remove(link)
