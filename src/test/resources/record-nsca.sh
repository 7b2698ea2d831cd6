#!/bin/sh
# Stands in for send_nsca in the tests: records its arguments and the line it is given.
line=$(cat)
printf '%s|%s\n' "$*" "$line" >> target/nsca-received.txt
