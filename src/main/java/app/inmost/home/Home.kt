package app.inmost.home
